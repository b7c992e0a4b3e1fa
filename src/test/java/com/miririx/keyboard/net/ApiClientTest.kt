package com.miririx.keyboard.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.Backend
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @Test
    fun aNon2xxAnswerThrows() {
        Backend.use()
        // The stand-in answers 400 to a blank peer message.
        val error = assertThrows(IOException::class.java) { runBlocking { ApiClient.generate(" ", Scene.TOPIC_NEW) } }
        assert(error.message!!.contains("400"))
    }
}
