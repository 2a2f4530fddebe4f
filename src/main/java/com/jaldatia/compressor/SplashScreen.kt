/*
 * Shows an animated loading image and asks the app-wide ad helper to load ad views. After one
 * second, the splash closes itself and opens the Start activity.
 */
package com.jaldatia.compressor

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

class SplashScreen : AppCompatActivity() {
    var started = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        val imgGifLoading: ImageView = findViewById<ImageView>(R.id.loading_gif)
        Glide.with(this)
            .load(R.drawable.splash_ring)
            .centerInside()
            .into(imgGifLoading)
        App.getAppInstance().adHelper.loadAdViews(this)

        // The isDestroyed check skips navigation if the activity was torn down during the
        // one-second wait.
        Handler(Looper.getMainLooper()).postDelayed({ if (!isDestroyed) startMain() }, 1000)
    }

    fun startMain() {
        started = true
        // Finishing the splash means Back from Start does not return here.
        finish()
        startActivity(Intent(this, Start::class.java))
    }

}
