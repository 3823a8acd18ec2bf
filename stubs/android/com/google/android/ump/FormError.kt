// Stand-in for Google's User Messaging Platform consent SDK (user-messaging-platform), which no
// registry serves in a usable version: the error handed to the consent callbacks' failure paths.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
