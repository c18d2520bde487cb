package com.velrerel.quizbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.velrerel.quizbank.api.NetworkBoot
import com.velrerel.quizbank.api.ResourceRepo
import com.velrerel.quizbank.api.ResourceStore
import com.velrerel.quizbank.data.ListeningPrefs
import com.velrerel.quizbank.data.PrivacyPrefs
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.domain.JudgementRepo

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // PrivacyPrefs must be initialised before PrivacyPrefs.agreed is read below, or the
        // consent check runs on uninitialised preferences.
        PrivacyPrefs.init(this)
        Progress.init(this)
        ListeningPrefs.init(this)
        WordPrefs.init(this)
        JudgementRepo.load(this)
        ResourceStore.init(this)
        // Every store is initialised before setContent, so the UI is only created after them.
        ResourceRepo.init(this)
        // 用户同意隐私政策前不初始化网络；
        // 尚未同意时，由 AppRoot 收到同意后回调执行 NetworkBoot.init()。
        if (PrivacyPrefs.agreed) NetworkBoot.init(this)
        setContent { AppRoot { NetworkBoot.init(this) } }
    }
}
