/*
 * Builds the tablet view model from the application context and passes it to the Compose root.
 */
package com.ralrotra.tablet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // A custom factory is needed because TabletViewModel takes a context; viewModel()
            // reuses the stored instance, so create runs only when none exists yet.
            val vm: TabletViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    // The cast is unchecked because create ignores modelClass and returns a
                    // TabletViewModel.
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        TabletViewModel(applicationContext) as T
                },
            )
            RalroTraApp(vm)
        }
    }
}
