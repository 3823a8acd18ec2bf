package com.sellavel.app
