package com.meldetra.livetracker

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.meldetra.livetracker.util.PrefManager

/** The first-launch screen: its button marks the first launch seen and goes on to MainActivity. */
class Welcome : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<Button>(R.id.buttonStart).setOnClickListener {
            PrefManager(applicationContext).setFirstTime(false)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
