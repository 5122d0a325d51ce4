/*
 * Declares the app's Application subclass, which adds nothing beyond the platform default.
 */
package com.fentafen.arworld

import android.app.Application

class ArWorldApp : Application()
