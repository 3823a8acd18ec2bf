/*
 * Defines the two layout options, Inline and Callout, as a plain enum.
 */
package com.sellavel.app.ui.components

enum class Layout { Inline, Callout }
