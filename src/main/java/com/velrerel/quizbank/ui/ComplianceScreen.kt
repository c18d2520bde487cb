/*
 * Shows one compliance document picked by a string key. The title comes from DOC_TITLES and the
 * sections from COMPLIANCE_DOCS, which share the same keys. Before display, the version
 * placeholders are filled from the installed package's info and the filing placeholder from
 * APP_BEIAN_NO. The filled sections are then laid out as a lazily composed list inside a Scaffold
 * whose top bar calls onBack. A key with no sections shows a centered placeholder message instead
 * of a list.
 */
package com.velrerel.quizbank.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry

/** App 备案号的占位文案，渲染时替换正文中的 __APPBEIAN__ */
private const val APP_BEIAN_NO = "办理中（已提交，等待管局审核）"

/**
 * Keys here must match the keys of COMPLIANCE_DOCS and the type values callers pass. A type
 * missing from this map still renders its sections, but under the generic fallback title.
 */
private val DOC_TITLES = mapOf(
    "privacy" to "隐私政策",
    "agreement" to "用户协议",
    "vip" to "会员服务协议",
    "permissions" to "权限说明与 SDK 清单",
    "teen" to "青少年模式",
    "about" to "关于",
)

/** 各文档正文；__VER__/__CODE__/__APPBEIAN__ 在渲染时替换 */
private val COMPLIANCE_DOCS: Map<String, List<DocSection>> = mapOf(
    "privacy" to listOf(
        DocSection("引言", listOf(
            "本政策于 2026 年 10 月 28 日发布并生效，版本 V1.0。",
            "本政策说明「启航题库」在你使用本应用时如何收集、使用、存储与保护你的个人信息。请在使用前仔细阅读并充分理解。",
        )),
        DocSection("我们收集哪些信息", listOf(
            "我们只收集实现功能所必需的最少信息，不收集通讯录、短信、位置、相册、通话记录与设备唯一标识。",
            "1. 账号信息：手机号——仅用于账号登录与跨设备数据同步。",
            "2. 学习数据：做题记录、错题、收藏、学习进度——用于展示学习进度与跨设备同步。",
            "3. 网络访问日志：IP 地址、访问时间、请求路径、状态码——由服务器自动记录，用于安全防护与故障排查。",
        )),
        DocSection("我们如何使用这些信息", listOf(
            "上述信息仅用于：① 身份验证与账号安全；② 学习进度展示与跨设备同步；③ 学习统计与错题归纳；④ 服务稳定性优化与安全风控。不用于广告推送或用户画像。",
        )),
        DocSection("我们如何存储与保护信息", listOf(
            "你的账号与学习数据存储于中华人民共和国境内（阿里云北京地域）的服务器，本机数据存储在你的设备本地。账号存续期间保留，注销后 7 日内删除或匿名化处理；网络访问日志按《中华人民共和国网络安全法》留存不少于 6 个月。全站 HTTPS 加密传输，访问令牌短期有效，数据库与缓存服务仅监听服务器本机。",
            "本机离线数据存储在你的设备本地；登录后学习数据会与服务器同步。",
        )),
        DocSection("第三方 SDK 清单", listOf(
            "1. 微信开放平台 SDK（深圳市腾讯计算机系统有限公司）—— 用途：微信登录。收集信息：微信 openid、微信昵称、微信头像。仅在你主动选择「微信登录 / 绑定微信」时调用，不登录不调用；隐私政策：https://privacy.qq.com/policy/tencent-privacypolicy",
            "2. 阿里云短信服务（阿里云计算有限公司）—— 用途：发送登录与重置密码的验证码。仅传输手机号与验证码内容，不涉及其他个人信息。",
            "本应用未接入任何统计、推送、广告或崩溃采集 SDK。应用内使用的 AndroidX、Jetpack Compose、OkHttp、Room 等为开源基础框架，不采集个人信息。",
        )),
        DocSection("你的权利（查阅·更正·删除·注销）", listOf(
            "你可在 App 内查阅与更正资料、删除错题与收藏、导出学习数据，或在「我的 → 账号与安全」中注销账号；也可通过客服邮箱提出请求。我们将在核验身份后 15 个工作日内答复。",
            "你可在「我的 → 账号与安全」中退出登录或注销账号；注销后云端数据将被删除，本机离线记录保留。",
            "你可在「我的」页导出学习数据留档。",
        )),
        DocSection("未成年人保护", listOf(
            "本应用面向参加船员适任考试的成年人。未满 18 周岁请在监护人陪同并同意后使用；我们不会主动收集未成年人个人信息，发现误收集将及时删除。",
        )),
        DocSection("联系我们", listOf(
            "如对本政策有疑问、投诉或需行使个人信息权利，可通过以下方式联系我们，我们将在 15 个工作日内答复。",
            "运营主体：示例科技有限公司",
            "注册地址：示例省示例市示例路 1 号",
            "客服邮箱：support@mail.example",
            "客服电话：400-000-0000",
        )),
    ),
    "agreement" to listOf(
        DocSection("服务内容", listOf(
            "「启航题库」为船员适任考试提供题库练习、模拟考试、成绩分析、错题归纳、背单词与听力训练、学习进度云同步等服务；题库资源首次下载后可离线使用。",
            "「启航题库」为船员考试提供题库练习、模拟考试、学习进度记录等服务。",
        )),
        DocSection("账号规则", listOf(
            "使用手机号与短信验证码注册登录，一个手机号对应一个账号。你可跳过登录直接刷题，此时数据仅保存在本机。请妥善保管手机与验证码，因主动泄露导致的损失自行承担；发现账号被盗请立即联系客服冻结。",
            "使用手机号验证码注册登录；请妥善保管账号，因账号泄露造成的损失由用户自行承担。",
        )),
        DocSection("用户行为规范", listOf(
            "禁止：① 使用爬虫或脚本批量抓取题库；② 反编译、破解或绕过技术保护措施；③ 转售、再分发题库内容或用于商业用途；④ 发布违法信息或攻击服务器；⑤ 冒用他人身份或批量注册。违反上述约定的，我们有权限制功能、暂停或终止服务，并依法追究责任。",
        )),
        DocSection("知识产权", listOf(
            "题目素材整理自交通运输部海事局公开的船员适任考试题库（第三版），题目著作权归原权利人；「黄金1000」的精选编排结构与整理成果归我们所有；本应用软件著作权、界面设计、图标与文案归示例科技有限公司所有。本应用与海事管理机构无隶属或合作关系，不代表官方立场，题库内容不作为考试依据。",
            "本应用的题库内容、软件著作权及相关标识归示例科技有限公司所有，未经许可不得转载、复制或用于商业用途。",
        )),
        DocSection("免责声明", listOf(
            "本应用为学习辅助工具，不承诺、不保证你通过任何考试。我们尽力保证题目与解析准确，但受公开题库版本与法规更新影响可能存在错漏，欢迎反馈。因设备性能、系统版本、存储空间不足导致的运行异常，我们协助排查但不承担赔偿责任。在法律允许的最大范围内，我们不对间接损失承担赔偿责任。",
        )),
        DocSection("协议变更", listOf(
            "协议更新时我们会在 App 内与本页面发布新版本并标注生效日期；涉及主要权利义务的重大变更，将在 App 内以弹窗提示，你继续使用即视为接受变更后的协议。",
        )),
        DocSection("争议解决", listOf(
            "本协议适用中华人民共和国法律。因本协议产生的争议，双方应先友好协商；协商不成的，任何一方可向示例科技有限公司住所地有管辖权的人民法院提起诉讼。",
        )),
    ),
    "vip" to listOf(
        DocSection("服务内容与期限", listOf(
            "会员服务目前尚未开放，本应用全部功能免费使用。开放前我们会在 App 与官网提前公告权益清单、价格、有效期与续费规则。",
            "会员有效期自开通之日起计算，具体以「我的」页展示的有效期为准。",
        )),
        DocSection("付费与退款", listOf(
            "会员服务开放后，支付渠道、发票开具、退款条件与流程将在《会员服务协议》中另行明确；虚拟服务一经开通不适用七日无理由退货，法律法规另有规定的除外。",
        )),
        DocSection("违约", listOf(
            "会员服务开放后，双方违约情形与处理方式将在《会员服务协议》中另行明确。",
        )),
    ),
    "permissions" to listOf(
        DocSection("说明", listOf(
            "本应用仅申请实现功能所必需的权限，未申请读取短信、通讯录、位置、相机、应用列表与设备标识等权限。以下逐项说明用途，你可随时在系统设置中关闭。",
        )),
        DocSection("网络访问权限（INTERNET / ACCESS_NETWORK_STATE）", listOf(
            "用途：账号登录、云同步、题库与听力音频在线获取（已声明 INTERNET 与 ACCESS_NETWORK_STATE）。离线刷题不依赖网络。",
        )),
        DocSection("录音权限（RECORD_AUDIO）", listOf(
            "用途：口语跟读练习中的录音与回放，用于你本机自评发音。",
            "录音文件仅保存在设备本地，不会上传到服务器，也不用于任何模型训练或第三方用途；卸载应用即随应用数据一并删除。",
            "仅在你在口语练习界面主动点击录音时申请与使用，可随时在系统设置中关闭该权限，关闭后仅影响口语录音功能。",
        )),
        DocSection("存储权限（读写本地文件）", listOf(
            "用途：无需申请存储权限。题库资源包与导出文件保存于应用专属目录（Android 10 及以上采用分区存储），不读取你的照片或其他文件。",
        )),
        DocSection("通知权限（POST_NOTIFICATIONS）", listOf(
            "用途：学习提醒与听力播放控制通知（已声明 POST_NOTIFICATIONS），仅在你同意后发送。",
        )),
        DocSection("安装应用（REQUEST_INSTALL_PACKAGES）", listOf(
            "用途：应用内版本更新，仅安装本应用的新版本，不安装任何第三方应用。",
            "仅在你于更新提示中点击「立即更新」后使用：安装包从官方地址下载，校验通过后才会交给系统安装器，你可随时在系统设置中关闭该权限。",
        )),
        DocSection("第三方 SDK 清单", listOf(
            "1. 微信开放平台 SDK（深圳市腾讯计算机系统有限公司）—— 用途：微信登录。收集信息：微信 openid、微信昵称、微信头像。仅在你主动选择「微信登录 / 绑定微信」时调用，不登录不调用；隐私政策：https://privacy.qq.com/policy/tencent-privacypolicy",
            "2. 阿里云短信服务（阿里云计算有限公司）—— 用途：发送登录与重置密码的验证码，仅传输手机号与验证码内容。",
            "除上述两项外，本应用未接入任何统计、推送、广告或崩溃采集 SDK（无统计、无推送、无广告、无崩溃采集）。基础框架为 AndroidX、Jetpack Compose、OkHttp、Room 等开源组件，不采集个人信息。",
        )),
    ),
    "teen" to listOf(
        DocSection("模式说明", listOf(
            "当前版本未提供独立的青少年模式。本应用面向参加船员适任考试的成年人，不含社交、直播、充值打赏等功能。",
        )),
        DocSection("内容与功能限制", listOf(
            "本应用无社交与内容发布功能，题库内容为考试题目，不涉及不适宜未成年人的内容。",
        )),
        DocSection("开启与关闭方式", listOf(
            "如需限制未成年人使用，建议通过手机系统的屏幕时间管理或应用限额功能进行设置。",
        )),
        DocSection("监护人提示", listOf(
            "未满 18 周岁的用户应在监护人同意与指导下使用；监护人可通过客服邮箱要求删除相关数据。",
        )),
    ),
    "about" to listOf(
        DocSection("应用信息", listOf(
            "启航题库——面向船员考试的刷题与学习应用。",
            "启航题库——面向船员适任考试的离线刷题与学习应用，由示例科技有限公司开发运营。",
        )),
        DocSection("版本信息", listOf(
            "版本 __VER__",
            "版本号以本页展示为准，当前版本 __VER__（versionCode __CODE__）。",
        )),
        DocSection("联系方式", listOf(
            "公司全称：示例科技有限公司",
            "注册地址：示例省示例市示例路 1 号",
            "客服邮箱：support@mail.example",
            "客服电话：400-000-0000",
        )),
        DocSection("备案与资质", listOf(
            "ICP 备案号：吉ICP备0000000000号-1",
            "公安联网备案号：吉公网安备00000000000000号",
            "App 备案号：__APPBEIAN__",
            "软件著作权：申请中（示例科技有限公司）",
        )),
    ),
)

/**
 * 合规类文档的统一详情页，根据 type 渲染隐私政策/用户协议/权限说明等正文。
 *
 * @param type 文档标识（privacy/agreement/permissions/about 等）
 * @param onBack 返回回调
 */
@Composable
fun ComplianceScreen(type: String, onBack: () -> Unit) {
    // An unknown or misspelled type falls back to "合规" rather than failing, so the top bar always
    // has text.
    val title = DOC_TITLES[type] ?: "合规"
    // The context is read during composition because the remember block below is not a composable
    // scope and cannot read LocalContext itself.
    val ctx = LocalContext.current
    // 从 PackageManager 取 versionName/versionCode，填入正文中的 __VER__/__CODE__；取不到时用 "-" 与 0。
    val (versionName, buildCode) = remember {
        // remember has no keys, so the package lookup runs once while this screen stays in the
        // composition, not on every recomposition. runCatching turns any failure, such as a
        // missing package entry, into the pair ("-", 0), and the placeholders then show those
        // values.
        runCatching {
            // Flags 0 asks for no optional package details; only versionName and the version code
            // are used.
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists only from API 28. On API 28 and later, toInt keeps the low 32
            // bits, which hold the classic versionCode, so both branches give the same number for
            // ordinary builds.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode.toInt()
            } else {
                // This deprecated field is only reached below API 28, where longVersionCode is
                // unavailable.
                @Suppress("DEPRECATION") pi.versionCode
            }
            (pi.versionName ?: "-") to code
        }.getOrDefault("-" to 0)
    }
    // Placeholders are replaced in every paragraph on each recomposition. The result is not
    // remembered, but the input is small and fixed. With versionName "1.2.0" and code 12, "版本
    // __VER__" becomes "版本 1.2.0" and "__CODE__" becomes "12". If the lookup failed, they become
    // "-" and "0". Paragraphs without tokens pass through unchanged. orEmpty makes an unknown type
    // yield an empty list, which selects the placeholder branch below.
    val docSections = (COMPLIANCE_DOCS[type].orEmpty()).map { sec ->
        DocSection(
            sec.heading,
            sec.paragraphs.map { p ->
                p.replace("__VER__", versionName)
                    .replace("__CODE__", buildCode.toString())
                    .replace("__APPBEIAN__", APP_BEIAN_NO)
            },
        )
    }
    // The Scaffold's inner padding is applied to both branches so content does not sit under the
    // top bar. The null second argument is passed as given to QuizTopBar.
    Scaffold(topBar = { QuizTopBar(title, null, onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        if (docSections.isEmpty()) {
            // This branch is reached only when the type has no entry in COMPLIANCE_DOCS, or an
            // entry with no sections.
            Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text("待接入", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
            }
        } else {
            // The spacedBy gap of 6dp applies between every item: headings, paragraphs, the header
            // and the trailing spacer. The extra per-Text padding adds to that gap.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(20.dp, 16.dp, 20.dp, 32.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The title and the update line form one item, so spacedBy does not split them.
                // Their spacing comes from the 4dp top padding instead. This item has no key.
                item {
                    // The header repeats the same resolved title as the top bar, including the
                    // fallback.
                    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // This update line is fixed text shared by every document type; it is not
                    // derived from the document or the package version.
                    Text(
                        "更新日期 2026 年 10 月 28 日 · 与官网 quizbank.example 同版本",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Each heading and each paragraph becomes its own lazy item, so long documents
                // compose only the visible rows. Heading items are keyed "h-" plus the heading
                // text. LazyColumn rejects duplicate keys, so headings must be unique within one
                // document. The repeated "第三方 SDK 清单" heading is fine because it appears in two
                // different documents, and only one document is rendered at a time.
                docSections.forEach { sec ->
                    item(key = "h-" + sec.heading) {
                        // The 14dp top padding plus the 6dp item gap visually separates sections
                        // more than paragraphs are separated from each other.
                        Text(
                            sec.heading,
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Paragraph items are unkeyed, so Compose identifies them by position. This is
                    // enough here, since the list does not change while the screen is shown.
                    sec.paragraphs.forEach { p ->
                        item {
                            // Paragraphs are shown verbatim after substitution. Numbering like
                            // "1." or "①" is part of the text itself, not generated.
                            Text(
                                p,
                                modifier = Modifier.padding(vertical = 2.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // 列表末尾留白
                item {
                    // This adds 24dp after the last paragraph, on top of the 32dp bottom content
                    // padding and the 6dp item gap, so the final line can scroll clear of the
                    // screen edge.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

@Composable
internal fun complianceScreen(nav: NavHostController) {
    ComplianceScreen(currentEntry().arguments?.getString("type") ?: "about") { nav.popBackStack() }
}
