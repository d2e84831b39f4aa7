/*
 * Entry activity that switches the window to edge-to-edge drawing and hosts the BookReader
 * composable as its entire content.
 */
package com.calrelix.reader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BookReader()
        }
    }
}
