/*
 * The account screen: loads the state on a worker thread and lists its sent mail through
 * ActivityAdapter; the log-out button ends the session and returns to LoginActivity.
 */
package com.renritec.mailpilot

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val errorText = findViewById<TextView>(R.id.errorText)
        val adapter = ActivityAdapter(emptyList())
        val sentList = findViewById<RecyclerView>(R.id.sentList)
        sentList.layoutManager = LinearLayoutManager(this)
        sentList.adapter = adapter

        // The state needs the network, so it loads on a worker thread.
        Thread {
            try {
                val sent = ApiClient.getState().getJSONArray("sent")
                val rows = (0 until sent.length()).map { i ->
                    val o = sent.getJSONObject(i)
                    SentRow(o.optString("to"), o.optString("subject"), o.optString("status"))
                }
                runOnUiThread { adapter.update(rows) }
            } catch (e: Exception) {
                runOnUiThread {
                    errorText.text = "Could not load your mail: ${e.message}"
                    errorText.visibility = View.VISIBLE
                }
            }
        }.start()

        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            Thread {
                ApiClient.logout()
                runOnUiThread {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }.start()
        }
    }
}
