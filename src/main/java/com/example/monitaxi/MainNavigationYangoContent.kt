/*
 * Lays out a three-line setup notice from AppStrings: a bold detail heading, a configuration
 * reminder, and a bold call-to-action line in the theme's primary color. Each line fills the
 * column's width and is start-aligned.
 */
package com.example.monitaxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainNavigationYangoContent(private val strings: AppStrings) {
    @Composable
    operator fun invoke() {
        // The 16 dp padding insets all three lines, and Top with Start stacks them from the
        // leading top corner.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // White is fixed rather than themed, so the first two lines stay white in light and
            // dark themes alike.
            Text(
                text = strings.yangoInstallDetail,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Start
            )
            // Spacing is 4 dp here but 8 dp before the call-to-action, which sets that last line
            // apart from the two above.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = strings.ensureYangoConfigured,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                color = Color.White, // Colore fisso
                textAlign = TextAlign.Start
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Only this line takes its color from MaterialTheme, so it alone changes with the
            // theme.
            Text(
                text = strings.clickHereForYango,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Start
            )
        }
    }
}
