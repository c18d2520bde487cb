/*
 * Renders the profile page: avatar upload through a crop step, inline editing of nickname and
 * signature behind one shared save bar, read-only account rows, logout and account deletion.
 * ProfileScreen keeps draft values next to a snapshot of what the backend last confirmed. The gap
 * between the two decides whether the save bar shows and whether leaving asks first. Data comes
 * from ProfileRepo's cache when present, otherwise from a refresh, and both paths go through
 * applyProfile so drafts and snapshot reset together. Each network call sets a busy flag before
 * launching in the composition's scope, which disables its buttons until the result arrives.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.Profile
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.data.ToastUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns all page state locally with remember, so it is lost when the screen leaves composition.
 * Navigation is delegated to the four callbacks, which profileScreen binds to a NavHostController.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit = {},
    onLogin: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, and not only a delegate, so the same holder can be handed to
    // AccountColumnContent below.
    val profileState = remember { mutableStateOf(ProfileRepo.current) }
    var profile by profileState
    // Starts in the loading state only when nothing is cached, so a cached profile is drawn on the
    // first frame.
    var loading by remember { mutableStateOf(ProfileRepo.current == null) }
    var err by remember { mutableStateOf("") }
    // 内联编辑：null=静态行；否则当前在编辑哪一项("nickname"/"signature")
    var editing by remember { mutableStateOf<String?>(null) }
    // The drafts are what the edit rows show and change. They reach the backend only through
    // saveAll.
    var draftNick by remember { mutableStateOf("") }
    var draftSign by remember { mutableStateOf("") }
    // 最近一次"已保存到后端"的快照，用来判断有没有没保存的改动
    var savedNick by remember { mutableStateOf("") }
    var savedSign by remember { mutableStateOf("") }
    // Guards saveAll against a second submit and, through requestLeave and BackHandler, blocks
    // leaving while a save is in flight.
    var saving by remember { mutableStateOf(false) }
    // 待裁剪的头像 Uri：选图后不直接上传，进裁剪页；裁好再上传
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // Set around the avatar upload, so a second crop result is ignored while one upload is running
    // and the hint row shows a spinner.
    var uploading by remember { mutableStateOf(false) }
    // 注销账号
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val showDeleteState = remember { mutableStateOf(false) }
    var showDelete by showDeleteState
    // 修改绑定手机（换绑）弹窗
    val confirmPhoneState = remember { mutableStateOf(false) }
    var confirmPhone by confirmPhoneState
    // 退出提示：有未保存改动时，返回先提示
    var showLeaveConfirm by remember { mutableStateOf(false) }

    // Sets the drafts and the saved snapshot to the same values, which makes dirty false. For
    // example, after loading nickname "Ann", draftNick and savedNick are both "Ann" and the save
    // bar hides.
    fun applyProfile(p: Profile) {
        profile = p
        draftNick = p.nickname; draftSign = p.signature
        savedNick = p.nickname; savedSign = p.signature
    }
    // Clears loading before looking at the result, so the spinner ends on both outcomes. On
    // failure, err is set, but the error view replaces the page only while profile is still null,
    // so a failed re-fetch keeps the old data on screen.
    fun reload() {
        scope.launch {
            val result = ProfileRepo.refresh()
            loading = false
            result
                .onSuccess { applyProfile(it); err = "" }
                .onFailure { err = it.message ?: "资料加载失败" }
        }
    }

    /** 一键保存昵称+签名（可选后续回调，如保存后退出） */
    fun saveAll(after: (() -> Unit)? = null) {
        // Both values are trimmed before the length checks and before sending. For example, "  Ann
        // " is checked and saved as "Ann" (3 chars, passes), while "A" fails the 2..12 rule with a
        // toast and no request.
        val nick = draftNick.trim(); val sign = draftSign.trim()
        if (nick.length !in 2..12) { ToastUtil.show(ctx, "昵称需为 2~12 个字符"); return }
        if (sign.length > 50) { ToastUtil.show(ctx, "签名不能超过 50 个字符"); return }
        // Checked after validation, so invalid input still gets its toast even while an earlier
        // save runs.
        if (saving) return
        saving = true
        scope.launch {
            val r = ProfileRepo.update(nick, sign)
            saving = false
            if (r.ok) {
                // Refills drafts and snapshot from the repo's cache after the update instead of
                // from the local strings, so whatever the backend returned is what the screen
                // shows.
                ProfileRepo.current?.let { applyProfile(it) }   // 以后端返回为准回填
                RemoteAccountRepo.syncSnapshot(nick, sign)
                editing = null
                ToastUtil.show(ctx, "已保存")
                // Runs only on success, so "save and exit" keeps the user on the page with the
                // error toast when the save fails.
                after?.invoke()
            } else ToastUtil.show(ctx, r.errorMessage("保存失败，请稍后再试"))
        }
    }

    // 顶栏返回拦截：有未保存改动 -> 先弹提示，别默默丢弃
    fun requestLeave(dirty: Boolean) {
        // While a save is in flight, every leave request is dropped. Otherwise a dirty form opens
        // the confirm dialog and a clean one leaves at once.
        if (saving) return
        if (dirty) showLeaveConfirm = true else onBack()
    }

    // Read on every recomposition. The LaunchedEffect below reads it again once, when the screen
    // first composes.
    val loggedIn = TokenStore.isLoggedIn()
    // Keyed on Unit, so it runs once per entry into composition. When logged out it only clears
    // loading, which lets the login placeholder show.
    LaunchedEffect(Unit) {
        if (!TokenStore.isLoggedIn()) { loading = false; return@LaunchedEffect }
        // 有缓存直接用，没有再拉取
        val cached = ProfileRepo.current
        if (cached == null) reload() else applyProfile(cached)
    }

    // GetContent returns null when the picker is cancelled, and then nothing changes. A chosen
    // image is not uploaded yet; it only sets cropUri.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { cropUri = it }   // 选中后先进裁剪页，裁好再上传
    }

    // 裁剪页：选图后先裁成圆形头像，再上传（覆盖整屏）
    cropUri?.let { u ->
        AvatarCropScreen(
            uri = u,
            onCancel = { cropUri = null },
            onDone = { bytes ->
                cropUri = null
                if (!uploading) {
                    // cropUri is cleared before the upload starts, so the profile page comes back
                    // while the upload runs with its spinner. The uploading check drops a second
                    // result that arrives mid-upload.
                    uploading = true
                    scope.launch {
                        val r = ProfileRepo.uploadAvatarBytes(ctx, bytes, "avatar.jpg")
                        uploading = false
                        // Only profile is replaced, not via applyProfile, so unsaved nickname or
                        // signature drafts survive an avatar change.
                        if (r.ok) { profile = ProfileRepo.current; ToastUtil.show(ctx, "头像已更新") }
                        else ToastUtil.show(ctx, r.errorMessage("头像更新失败"))
                    }
                }
            },
        )
        // Returning here skips everything below, including the back handler and the dialogs, while
        // the crop screen covers the page.
        return
    }

    // Compares trimmed text, so draft "Ann " against saved "Ann" is not dirty. With no profile
    // loaded it is always false.
    val dirty = profile != null && (draftNick.trim() != savedNick.trim() || draftSign.trim() != savedSign.trim())
    // 系统返回键也走退出提示（有未保存改动时）；保存中则屏蔽返回
    BackHandler(enabled = dirty || saving) { requestLeave(dirty) }

    // Null while no avatar URL exists or before an image is available, and then the circle shows
    // the nickname's first character instead.
    val avatarBitmap = rememberRemoteBitmap(profile?.avatarUrl)

    // The top bar's back action goes through requestLeave, the same path as the system back key,
    // so both get the unsaved-changes prompt.
    Scaffold(
        topBar = { QuizTopBar("个人资料", null, onBack = { requestLeave(dirty) }) },
        // 有未保存改动才显示底部"保存"条；没改不占位
        bottomBar = {
            if (dirty) {
                // The bar is only composed while dirty, so saving or discarding makes it disappear
                // without extra state.
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text("有未保存的修改", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // Disabled while saving. saveAll also returns early on saving, so the two
                    // checks overlap.
                    Button(onClick = { saveAll() }, enabled = !saving, shape = RoundedCornerShape(12.dp)) {
                        if (saving) {
                            ButtonSpinner(MaterialTheme.colorScheme.onPrimary)
                            Spacer(Modifier.width(8.dp))
                            Text("保存中…")
                        } else Text("保 存")
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 18.dp, vertical = 12.dp)) {
            // Checked in order: logged out wins over everything, then loading, then the error
            // view, but only when no profile is available to show.
            when {
                !loggedIn -> PlaceholderScreen("去登录后完善个人资料", onLogin)
                loading -> Centered { CircularProgressIndicator(Modifier.padding(vertical = 28.dp)) }
                // Retry sets loading first so the spinner replaces the error view while reload
                // runs.
                err.isNotBlank() && profile == null -> ErrorState(err) { loading = true; reload() }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // ── 头像区 ──
                    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors()) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The whole 104dp circle is the tap target for picking a new avatar
                            // from any image type.
                            Box(
                                Modifier.size(104.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary).clickable {
                                    pickImage.launch("image/*")
                                },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (avatarBitmap != null) {
                                    Image(avatarBitmap, "头像", Modifier.size(104.dp), contentScale = ContentScale.Crop)
                                } else {
                                    // Uses the first character of the nickname, uppercased. "答" is
                                    // used only when there is no profile, and an empty nickname
                                    // gives an empty label.
                                    Text(
                                        (profile?.nickname ?: "答").take(1).uppercase(),
                                        color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.headlineLarge,
                                    )
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Upload progress takes precedence over the hints. Otherwise the
                                // wording depends on whether an avatar URL already exists.
                                if (uploading) {
                                    ButtonSpinner(MaterialTheme.colorScheme.primary)
                                    Spacer(Modifier.width(8.dp))
                                    Text("上传中…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                                } else if (profile?.avatarUrl.isNullOrBlank()) {
                                    Text("点击头像上传", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                                } else {
                                    Text("点击更换头像", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        }
                    }

                    // ── 基本信息：点击即改，一键保存 ──
                    SectionLabel("基本信息")
                    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors()) {
                        Column {
                            // The editing string picks which row shows its text field, so at most
                            // one row is open at a time. "完成" only closes the field; the draft
                            // still waits for the save bar.
                            InlineEditRow(
                                label = "昵称", value = draftNick, placeholder = "起个响亮的昵称",
                                editing = editing == "nickname", supporting = "2~12 个字符",
                                maxLen = 12, singleLine = true,
                                onStartEdit = { editing = "nickname" }, onChange = { draftNick = it }, onConfirm = { editing = null },
                            )
                            HorizontalDivider()
                            InlineEditRow(
                                label = "签名", value = draftSign, placeholder = "写一句话介绍自己",
                                editing = editing == "signature", supporting = "最多 50 字",
                                maxLen = 50, singleLine = false,
                                onStartEdit = { editing = "signature" }, onChange = { draftSign = it }, onConfirm = { editing = null },
                            )
                        }
                    }

                    // ── 账号信息（只读）──
                    SectionLabel("账号信息")
                    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors()) {
                        Column {
                            // Shows "#0" when there is no profile. trailing is null, so the row is
                            // not clickable and the empty click handler never runs.
                            InfoRow("账号ID", "#${profile?.id ?: 0}", null) {}
                            HorizontalDivider()
                            // 手机号（换绑）、登录密码（设置/修改）、微信、会员 -> 会员页
                            AccountColumnContent({ onNavigate("setpwd/$it") }, ctx, { onNavigate("vip") },
                                profileState, confirmPhoneState)
                        }
                    }

                    // 最近登录：和其它账号信息分开放
                    val lastLogin = profile?.lastLogin.orEmpty()
                        .takeIf { it.isNotBlank() && it != "null" }?.take(16)?.replace("T", " ")
                    // Blank values and the literal text "null" are dropped. Otherwise the first 16
                    // characters are kept and "T" becomes a space, so "yyyy-MM-ddTHH:mm:ss" shows
                    // as "yyyy-MM-dd HH:mm".
                    if (lastLogin != null) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            BasicText(
                                "最近登录：$lastLogin",
                                style = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.outline),
                            )
                        }
                    }

                    // 底部按钮：退出 + 注销
                    OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("退出登录") }
                    // Only opens the confirm dialog. It is disabled while a delete request runs.
                    TextButton(onClick = { showDelete = true }, enabled = !busy,
                        modifier = Modifier.fillMaxWidth()) { Text("注销账号（不可恢复）", color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    // 注销确认
    if (showDelete) {
        // Tapping outside does nothing while busy, so the dialog cannot vanish mid-request. Only a
        // successful delete closes it and leaves the page.
        AlertDialog(
            onDismissRequest = { if (!busy) showDelete = false },
            title = { Text("注销账号") },
            text = { Text("确定要注销账号吗？将清空你的资料与设置，且不可恢复。") },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        // The busy flag is reset before the result is checked, so a failure
                        // re-enables both buttons alongside the error toast.
                        val r = ProfileRepo.deleteAccount()
                        busy = false
                        if (r.ok) {
                            showDelete = false
                            ToastUtil.show(ctx, "账号已注销")
                            onBack()
                        } else ToastUtil.show(ctx, r.errorMessage("注销失败，请稍后再试"))
                    }
                }) { Text("确定注销", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { ExportDeleteActionRow(busyState, showDeleteState, ctx, scope) },
        )
    }

    // 退出提示：有未保存改动时，返回先确认（别默默丢弃）
    if (showLeaveConfirm) {
        // Offers three exits: save and leave, which leaves only if saveAll succeeds; discard and
        // leave; or keep editing.
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            title = { Text("放弃未保存的修改？") },
            text = { Text("昵称或签名的改动还没保存，现在退出会丢失。") },
            confirmButton = {
                TextButton(onClick = { showLeaveConfirm = false; saveAll { onBack() } }) { Text("保存并退出") }
            },
            dismissButton = {
                Row {
                    // Copies the snapshot back into the drafts and closes any open editor before
                    // leaving, so the drafts no longer differ from the saved values.
                    TextButton(onClick = {
                        showLeaveConfirm = false
                        draftNick = savedNick; draftSign = savedSign; editing = null   // 还原草稿
                        onBack()
                    }) { Text("不保存退出") }
                    TextButton(onClick = { showLeaveConfirm = false }) { Text("继续编辑") }
                }
            },
        )
    }

    // 修改绑定手机（换绑）：输入手机号 -> 验证码 -> 换绑成功后刷新资料
    if (confirmPhone) {
        // After a successful rebind, reload fetches the profile again so the account rows show the
        // new number.
        PhoneChangeDialog(
            onDismiss = { confirmPhone = false },
            onBound = { confirmPhone = false; reload() },   // 换绑成功后重拉资料，展示新手机号
        )
    }
}

/** 设置分组小标题 */
@Composable
private fun SectionLabel(text: String) {
    // Small grey heading placed above each card group.
    Text(text, Modifier.padding(start = 4.dp, top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

/** 只读信息行；trailing 非空时显示在右侧并可点击 */
@Composable
internal fun InfoRow(label: String, value: String, trailing: String?, onClick: () -> Unit) {
    // The row is clickable only when trailing is non-null. Otherwise onClick is never attached.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (trailing != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.weight(1f))
        // The value takes the space left by the weighted spacer and cuts off with an ellipsis on
        // one line.
        Text(value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (trailing != null) {
            // The trailing text is prefixed with two spaces and followed by "›", drawn in the
            // primary color.
            Text("  $trailing ›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * 点击即改的行：静态时右侧显示值；编辑时展示输入框 + 完成。
 * 真正的保存在底部"保存"条统一做，这里只改本地草稿。
 */
@Composable
internal fun InlineEditRow(
    label: String,
    value: String,
    placeholder: String,
    editing: Boolean,
    supporting: String,
    maxLen: Int,
    singleLine: Boolean,
    onStartEdit: () -> Unit,
    onChange: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    // Purely controlled: editing and value come from the caller, and every change or confirm goes
    // back through the callbacks.
    if (editing) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An edit that would exceed maxLen is rejected whole, not cut short. For example, with
            // maxLen 12, pasting 3 characters into 11 leaves the field unchanged.
            OutlinedTextField(
                value = value,
                onValueChange = { if (it.length <= maxLen) onChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                supportingText = { Text(supporting) },
                singleLine = singleLine,
                minLines = if (singleLine) 1 else 2,
                shape = RoundedCornerShape(12.dp),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onConfirm) { Text("完 成") }
            }
        }
    } else {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onStartEdit).padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            // Shows the trimmed value, or the placeholder when that is blank, in a fixed 170dp box
            // aligned right and cut with an ellipsis.
            Text(
                value.trim().ifBlank { placeholder },
                modifier = Modifier.width(170.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
            )
            Text("  ", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Profile fields win over local Settings. Only when vipLevel and vipExpireAt are both blank or
 * missing does the text fall back to Settings, and then to "未开通".
 */
internal fun vipText(p: Profile?): String {
    val level = (p?.vipLevel ?: "").trim()
    val expire = p?.vipExpireAt.orEmpty()
    if (level.isNotBlank() || expire.isNotBlank()) {
        // Keeps the first 10 characters of the expiry, the date part of a "yyyy-MM-dd..." value. A
        // level with no expiry reads "已开通".
        val date = expire.take(10)
        return if (date.isNotBlank()) "有效至 $date" else "已开通"
    }
    if (Settings.isVip()) return when {
        // Expiry values at or above this threshold show as permanent. Lower positive values are
        // formatted as epoch milliseconds into yyyy-MM-dd, and zero or negative values show "已开通".
        Settings.vipExpire >= 4611686018427387903L -> "永久有效"
        Settings.vipExpire > 0L -> "有效至 " + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(Settings.vipExpire))
        else -> "已开通"
    }
    return "未开通"
}

/**
 * 修改绑定手机（换绑）：输入手机号 -> 获取验证码 -> 确认换绑。
 */
@Composable
private fun PhoneChangeDialog(onDismiss: () -> Unit, onBound: () -> Unit) {
    // All inputs live only inside the dialog, so closing it and opening it again starts with empty
    // fields and no countdown.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var left by remember { mutableStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on left, so each change restarts the effect: wait one second, then decrement. Starting
    // from 60 it ticks down to 0 in about a minute and stops there, which re-enables the send
    // button.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left -= 1 } }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("修改绑定手机号") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Accepts only all-digit input up to 11 characters. Any other change, including a
                // paste with spaces, is ignored whole.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { v -> if (v.length <= 11 && v.all { it.isDigit() }) phone = v },
                    label = { Text("新手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = code, onValueChange = { v -> if (v.length <= 6 && v.all { it.isDigit() }) code = v },
                        modifier = Modifier.weight(1f), label = { Text("验证码") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Enabled only when no send is running and the countdown has ended, so codes
                    // cannot be requested back to back.
                    TextButton(
                        enabled = !sending && left == 0,
                        onClick = {
                            val p = phone.trim()
                            if (!Regex("^1\\d{10}$").matches(p)) { ToastUtil.show(ctx, "请输入 11 位手机号"); return@TextButton }
                            sending = true
                            scope.launch {
                                val r = ProfileRepo.sendMobileSms(p, "change")
                                sending = false
                                // The countdown starts only after a successful send, so a failure
                                // lets the user retry at once.
                                if (r.ok) { left = 60; ToastUtil.show(ctx, "验证码已发送") }
                                else ToastUtil.show(ctx, r.errorMessage("发送失败"))
                            }
                        },
                    ) { Text(if (left > 0) "${left}s" else "获取验证码") }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                val p = phone.trim()
                if (!Regex("^1\\d{10}$").matches(p)) { ToastUtil.show(ctx, "请输入 11 位手机号"); return@TextButton }
                if (code.isBlank()) { ToastUtil.show(ctx, "请输入验证码"); return@TextButton }
                busy = true
                scope.launch {
                    // Blank codes are stopped before this call. On success the caller closes the
                    // dialog and reloads the profile; otherwise the dialog stays open with a
                    // toast.
                    val b = ProfileRepo.bindMobile(p, code)
                    busy = false
                    if (b.ok) onBound() else ToastUtil.show(ctx, b.errorMessage("换绑失败"))
                }
            }) { Text(if (busy) "换绑中…" else "确定换绑") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
    )
}

/**
 * Binds the screen's callbacks to navigation routes. Logout uses its own busy flag, so repeated
 * taps start only one logoutAndExit while that flag is set.
 */
@Composable
internal fun profileScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    ProfileScreen(
        onBack = { nav.popBackStack() },
        onNavigate = { nav.navigate(it) },
        onLogin = { nav.navigate("login") },
        onLogout = {
            if (!busy.value) {
                busy.value = true
                scope.launch { logoutAndExit(ctx, { nav.popBackStack() }, busy) }
            }
        },
    )
}
