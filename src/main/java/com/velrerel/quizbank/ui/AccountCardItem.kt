/*
 * Shows the account and compliance settings group as a full-width rounded card filled with a fixed
 * column of setting rows. Each row only calls a callback supplied by the caller or sets the shared
 * confirmClear flag. Navigation and the actual data wipe therefore happen wherever those callbacks
 * and that flag are handled.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.api.AccountInfo

@Composable
internal fun LazyItemScope.AccountCardItem(
	acc: AccountInfo,
	onOpenProfile: () -> Unit,
	onOpenLogin: () -> Unit,
	onOpenCompliance: (String) -> Unit,
	confirmClear: MutableState<Boolean>
) {
	Card(
		modifier = Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(12.dp),
		colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
	) { AccountCardContent(acc, onOpenProfile, onOpenLogin, onOpenCompliance, confirmClear) }
}

/** 账号与合规：账号与安全、各协议文档、清空本地数据（先弹确认）。 */
@Composable
private fun ColumnScope.AccountCardContent(
	acc: AccountInfo,
	onOpenProfile: () -> Unit,
	onOpenLogin: () -> Unit,
	onOpenCompliance: (String) -> Unit,
	confirmClear: MutableState<Boolean>
) {
	// Login state is read on every recomposition, so this row opens the profile when logged in and
	// otherwise the login screen.
	SettingRow("账号与安全") { if (acc.loggedIn) onOpenProfile() else onOpenLogin() }
	// Each compliance row passes a fixed key string, and the handler of onOpenCompliance decides
	// which document that key opens.
	SettingRow("用户协议") { onOpenCompliance("agreement") }
	SettingRow("隐私政策") { onOpenCompliance("privacy") }
	SettingRow("会员服务协议") { onOpenCompliance("vip") }
	SettingRow("权限说明与 SDK 清单") { onOpenCompliance("permissions") }
	SettingRow("青少年模式") { onOpenCompliance("teen") }
	// Only raises the confirmation flag, and nothing is deleted at this point.
	SettingRow("清空本地数据") { confirmClear.value = true }
}
