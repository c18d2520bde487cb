/*
 * Renders a question's discussion panel. It loads the comments for a bankId and qid pair, shows
 * each one as a card with like and report actions, and gives signed-in users a box for posting.
 * The effect keyed on bankId and qid calls refresh, which fills items and clears loading. A send
 * tap goes through tryPost, which checks that the profile has a bound phone and then calls doPost.
 * doPost posts the comment and reloads the list on success. DiscussBox holds all the panel state,
 * while each DiscussRow only reports taps back through its callbacks. A guest's nickname is kept
 * in shared preferences.
 */
package com.velrerel.quizbank.ui

import android.content.Context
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.api.DiscussItem
import com.velrerel.quizbank.api.DiscussRepo
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.UserPublicRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlin.random.Random
import kotlinx.coroutines.launch

/** 游客的讨论昵称：本地持久的「船员+随机4位」，首次生成后固定。 */
private fun localNickname(ctx: Context): String {
    // The nickname lives under the "nick" key of the "velrerel_discuss" preferences. A missing or
    // blank value falls through and a new name is generated.
    val sp = ctx.getSharedPreferences("velrerel_discuss", Context.MODE_PRIVATE)
    sp.getString("nick", null)?.let { if (it.isNotBlank()) return it }
    // nextInt excludes its upper bound, so the suffix is always four digits in the range 1000 to
    // 9998.
    val nick = "船员" + Random.nextInt(1000, 9999)
    // apply writes in the background, so the in-memory value is returned without waiting for the
    // write.
    sp.edit().putString("nick", nick).apply()
    return nick
}

/**
 * 研讨区：题目下的讨论列表与发布框。
 *
 * 按 bankId + qid 拉取一次列表，发布成功后重新拉取。
 *
 * @param onNeedLogin 未登录时点登录按钮
 */
@Composable
fun DiscussBox(
    bankId: String,
    qid: String,
    modifier: Modifier = Modifier,
    pageSize: Int = 30,
    onNeedLogin: () -> Unit = {},
    /** 点自己头像/昵称时回调 */
    onOpenProfile: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are keyed on qid, so moving to another question resets the list, the spinner and the
    // draft.
    var items by remember(qid) { mutableStateOf(emptyList<DiscussItem>()) }
    var loading by remember(qid) { mutableStateOf(true) }
    var text by remember(qid) { mutableStateOf("") }
    // These are not keyed, so the sending flag, the open user card and the bind dialog carry over
    // when qid changes.
    var sending by remember { mutableStateOf(false) }
    var openUid by remember { mutableStateOf(0L) }
    var needBind by remember { mutableStateOf(false) }

    // 登录态以 RemoteAccountRepo 为准
    val account = RemoteAccountRepo.currentAccount
    val loggedIn = account.loggedIn
    // A uid that is empty or not numeric becomes 0. The self-click check below treats 0 as having
    // no own identity.
    val selfUid = account.uid.toLongOrNull() ?: 0L
    // 未登录时用本地船员名作发布身份。
    val nick = remember(account) { if (account.loggedIn) account.nickname else localNickname(context) }

    // Replaces the whole list with at most pageSize entries. For example, 45 results with pageSize
    // 30 keep the first 30, and the header then shows "30 条". loading is cleared only after the
    // list call returns.
    suspend fun refresh() {
        items = DiscussRepo.list(bankId, qid).take(pageSize)
        loading = false
    }

    // Setting sending before the launch makes a second tap ignored until the post finishes. The
    // trimmed text is sent, and a null result means success. The draft is cleared only on success,
    // so a failed post keeps the user's text and shows the returned message as a toast.
    fun doPost() {
        if (!sending && text.isNotBlank()) {
            sending = true; scope.launch {
                val err = DiscussRepo.post(bankId, qid, text.trim(), nick, appVer(context))
                sending = false
                if (err == null) {
                    text = ""
                    ToastUtil.show(context, "已发布")
                    refresh()
                } else {
                    ToastUtil.show(context, err)
                }
            }
        }
    }

    // 发布前核验手机号（法律法规要求真实身份核验），未绑定则弹窗绑定。
    fun tryPost() {
        // Uses the cached profile when there is one: a blank phone opens the bind dialog, and
        // anything else posts. With no cached profile, it refreshes once and ignores any refresh
        // error. If the profile is still null after that, the post goes ahead, because only a
        // known profile with a blank phone blocks posting.
        if (sending || text.isBlank()) return
        val prof = ProfileRepo.current
        if (prof != null) {
            if (prof.phone.isBlank()) needBind = true
            else doPost()
            return
        }
        // 本地还没有资料时先刷新一次再判断
        scope.launch {
            try { ProfileRepo.refresh() } catch (_: Throwable) {}
            val current = ProfileRepo.current
            if (current != null && current.phone.isBlank()) needBind = true
            else doPost()
        }
    }

    // Runs on first composition and again whenever bankId or qid changes. Any earlier load still
    // running is cancelled.
    LaunchedEffect(bankId, qid) {
        refresh()
    }

    Column(modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // 标题
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                "研讨区", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // While loading is true the header shows the loading label, and afterwards it shows
            // the number of items currently held.
            Text(
                (if (loading) " · 加载中" else " · ${items.size} 条"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            "理性讨论，禁止发布答案交易、代考、引流信息",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        )

        if (loading) {
            Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else if (items.isEmpty()) {
            Text(
                "还没有人讨论这道题，说说你的理解？",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 14.dp),
            )
        } else {
            // A like raises the count locally by one only when the repo returns true, and the list
            // is not reloaded. Matching by id leaves the other rows untouched. A user tap goes to
            // onOpenProfile only when selfUid is positive and equals the tapped uid. Any other tap
            // opens the user card dialog.
            items.forEach { item ->
                DiscussRow(
                    item,
                    onLike = { id ->
                        scope.launch {
                            if (DiscussRepo.like(id)) {
                                items = items.map { if (it.id == id) it.copy(likeCount = it.likeCount + 1) else it }
                            }
                        }
                    },
                    onOpenUser = { tuid -> if (selfUid > 0 && tuid == selfUid) onOpenProfile() else openUid = tuid },
                )
            }
        }
        // 用户卡片弹窗（点头像/昵称触发）
        if (openUid > 0L) UserCardDialog(openUid) { openUid = 0L }

        // 发布
        Spacer(Modifier.height(6.dp))
        // Guests get a login prompt in place of the input box, and the prompt's button calls
        // onNeedLogin.
        if (!loggedIn) {
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "登录后可以参与研讨",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = onNeedLogin) { Text("去登录") }
            }
        } else {
            // An edit that would go past 300 characters is dropped whole rather than cut. For
            // example, pasting text that would reach 310 characters leaves the old text as it was.
            // The send button appears only when the text is not blank.
            OutlinedTextField(
                value = text, onValueChange = { if (it.length <= 300) text = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("发表你的研讨观点…", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                minLines = 1, maxLines = 4,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { tryPost() }),
                textStyle = MaterialTheme.typography.bodySmall,
                // 有内容时显示发送按钮，发送中不可点
                trailingIcon = {
                    if (text.isNotBlank()) TextButton(onClick = { tryPost() }, enabled = !sending) {
                        if (sending) CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 2.dp)
                        else Text("发送")
                    }
                },
            )
            Text("以「$nick」身份发布", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                modifier = Modifier.padding(top = 4.dp))
            // 已登录但未绑手机号：直接提示（点发送仍走绑定弹窗）
            val prof = ProfileRepo.current
            // The hint reads the cached profile, so no hint appears while the profile is null.
            if (prof != null && prof.phone.isBlank()) {
                Text("发布前需绑定手机号（法律法规要求真实身份核验），点「发送」即可绑定",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                    modifier = Modifier.padding(top = 2.dp))
            }
        }

        // 未绑定手机号：发布前弹窗绑定
        if (needBind) {
            // After binding, the profile is refreshed so that the next tryPost sees the phone.
            // Nothing is posted automatically, and the toast asks the user to tap send again.
            BindPhoneDialog(
                onDismiss = { needBind = false },
                onBound = {
                    needBind = false
                    // 绑定后刷新资料，并提示用户再点一次发送
                    scope.launch {
                        try { com.velrerel.quizbank.api.ProfileRepo.refresh() } catch (_: Throwable) {}
                        android.widget.Toast.makeText(context, "手机号已绑定，请再点一次发送发布评论", android.widget.Toast.LENGTH_SHORT).show()
                    }
                },
            )
        }
    }
}

/**
 * A null versionName becomes an empty string, and any exception from the package lookup also gives
 * an empty string.
 */
internal fun appVer(ctx: Context): String =
    try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }

/**
 * Draws one comment card. Like and user-open taps are passed up to DiscussBox, while reporting is
 * handled here with its own coroutine scope and a local flag.
 */
@Composable
private fun DiscussRow(item: DiscussItem, onLike: (Int) -> Unit, onOpenUser: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on item.id, so the flag follows the comment and not the row's position. It is never
    // sent back to DiscussBox.
    var reported by remember(item.id) { mutableStateOf(false) }
    // When uid is 0 or below, neither the avatar nor the nickname can be tapped to open a user
    // card.
    val hasUid = item.uid > 0L

    Card(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
    ) {
        Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // 头部：小头像 + 昵称(有 uid 时可点) + 右侧点赞 + 举报。
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                DiscussAvatar(item.nickname, item.avatarUrl, hasUid, sizeDp = 18) { onOpenUser(item.uid) }
                Text(item.nickname, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 6.dp).weight(1f).then(if (hasUid) Modifier.clickable { onOpenUser(item.uid) } else Modifier))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // With a count of 0 the label shows "赞" alone, and with a positive count it
                    // shows the count after it.
                    Text(if (item.likeCount > 0) "赞 ${item.likeCount}" else "赞",
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable { onLike(item.id) }.padding(horizontal = 6.dp, vertical = 2.dp))
                    Text(if (reported) "已举报" else "举报",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
                        modifier = Modifier.clickable {
                            // Once reported is true, later taps do nothing. The flag is set
                            // whatever report returns, so the toast is the only sign of whether
                            // the report succeeded.
                            if (!reported) scope.launch {
                                val ok = DiscussRepo.report(item.id)
                                reported = true
                                android.widget.Toast.makeText(context, if (ok) "已提交，感谢举报" else "举报失败，已记录", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
            Text(item.content, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** 讨论区头像：有图画图，否则取昵称首字；[clickable] 时可点。 */
@Composable
internal fun DiscussAvatar(name: String, url: String, clickable: Boolean, sizeDp: Int, onClick: () -> Unit) {
    val bmp = rememberRemoteBitmap(url)
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
            .then(if (clickable) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.take(1), fontSize = (sizeDp / 2).sp, color = MaterialTheme.colorScheme.primary)
    }
}

/** 他人资料卡（GET /users/{uid}/public）：头像、昵称、签名、加入天数与答题数。 */
@Composable
internal fun UserCardDialog(uid: Long, onDismiss: () -> Unit) {
    val res by produceState(UserPublicRepo.cached(uid)?.let { Result.success(it) }, uid) { value = UserPublicRepo.get(uid) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        text = {
            val u = res?.getOrNull()
            when {
                res == null -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                u == null -> Text(res?.exceptionOrNull()?.message ?: "资料加载失败")
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    DiscussAvatar(u.nickname, u.avatarUrl, false, 44) {}
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(u.nickname + if (u.isVip) " · 会员" else "", fontWeight = FontWeight.SemiBold)
                        if (u.signature.isNotBlank()) Text(u.signature, style = MaterialTheme.typography.bodySmall)
                        Text("加入 ${u.joinedDays} 天 · 答题 ${u.answerCount} 道", style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        },
    )
}
