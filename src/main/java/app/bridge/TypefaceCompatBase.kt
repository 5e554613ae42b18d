package app.bridge

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Binder
import android.os.Build
import android.text.TextUtils
import app.billing.BillingOutcome
import app.billing.BillingResponse
import app.billing.PendingPurchaseUpdateInfo
import app.billing.ProductQuery
import app.billing.PurchaseAccountIds
import app.billing.PurchaseRecord
import app.billing.PurchaseStatus
import app.filereader.ImageFile
import com.google.firebase.auth.AuthResult as AuthResultResponse
import com.google.firebase.auth.FirebaseUser as AuthUserRecord
import com.google.firebase.auth.ActionCodeSettings as CodeSettings
import com.google.firebase.auth.ActionCodeSettings.Builder as CodeSettingsBuilder
import com.google.firebase.auth.AuthCredential as Credential
import com.google.firebase.auth.EmailAuthCredential as EmailPasswordCredential
import com.google.firebase.auth.FacebookAuthCredential as FacebookCredential
import com.google.firebase.auth.MultiFactorInfo as FactorInfo
import com.google.firebase.auth.OAuthCredential as GenericOAuthCredential
import com.google.firebase.auth.GithubAuthCredential as GithubCredential
import com.google.firebase.auth.GoogleAuthCredential as GoogleCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneMultiFactorInfo as PhoneFactorInfo
import com.google.firebase.auth.PlayGamesAuthCredential as PlayGamesCredential
import com.google.firebase.auth.UserInfo as ProviderUserInfo
import com.google.firebase.auth.GetTokenResult as TokenResult
import com.google.firebase.auth.TwitterAuthCredential as TwitterCredential
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.r0_2
import com.google.firebase.auth.EmailAuthProvider
import androidx.core.provider.FontsContractCompat.FontInfo as ProviderFontInfo
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry as FontFamilyEntry
import json.JsonValues as JsonMaps
import org.json.JSONObject
import com.android.billingclient.api.BillingResult as PlayBillingResult
import com.android.billingclient.api.QueryProductDetailsParams.Product as PlayProductParams
import com.android.billingclient.api.Purchase as PlayPurchase
import util.ErrorLog
import wrappers.ValueHolder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Subclasses supply the three abstract typeface builders; the companion helpers are static and use
 * no instance state, so they work without any subclass.
 */
abstract class TypefaceCompatBase {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(ignored: Int)

    abstract fun createFromResourcesFamilyXml(
        context: Context,
        entry: FontFamilyEntry,
        resources: Resources,
        i: Int
    ): Typeface?

    abstract fun createFromFontFamilies(context: Context, familyEntries: Array<ProviderFontInfo>, i: Int): Typeface?

    abstract fun createFromResources(context: Context, resources: Resources, i: Int, s: String): Typeface?

    open fun createFromFontInfo(context: Context, fonts: List<*>, i: Int): Typeface? {
        // The base version always throws, so only a subclass that overrides this method can build
        // a typeface from a font list.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    companion object {
        @JvmStatic
        fun sanitizeString(text: Any?, maxLength: Int, requireNotEmpty: Boolean): String? {
            // Length is counted in code points, not UTF-16 units, so an emoji made of a surrogate
            // pair counts as 1 toward maxLength even though its String length is 2.
            val str = (text as? String)?.takeIf {
                it.codePointCount(0, it.length) <= maxLength && (!requireNotEmpty || it.isNotEmpty())
            }
            if (str != null) {
                // The scan works on UTF-16 chars; surrogate halves are not ISO control characters,
                // so characters outside the basic plane pass this check.
                for (c in str) {
                    if (c.isISOControl()) {
                        return null
                    }
                }
            }
            return str
        }

        @JvmStatic
        fun toProductParams(products: List<ProductQuery>): ArrayList<PlayProductParams>? {
            val params = ArrayList<PlayProductParams>(products.size)
            for (product in products) {
                // The object gets the product id in b and the type string in c, and the checks
                // below read those two fields back before it is passed to the parameter
                // constructor.
                val id = r0_2(5)
                id.b = product.productId
                // Only ordinals 0 and 1 are mapped, to "inapp" and "subs"; any other ordinal
                // throws NoWhenBranchMatchedException instead of returning null.
                id.c = when (product.type.ordinal) {
                    0 -> "inapp"
                    1 -> "subs"
                    else -> throw NoWhenBranchMatchedException()
                }
                val firstParty = (id.c == "first_party");
                if (firstParty) {
                    ErrorLog.argumentError("Serialized doc id must be provided for first party products.")
                    return null;
                }
                // A null product id stops the loop and discards every parameter built so far.
                if (id.b == null) {
                    ErrorLog.argumentError("Product id must be provided.")
                    return null
                }
                params.add(PlayProductParams(id))
            }
            return params
        }

        @JvmStatic
        fun isPushRegistered(
            context: Context,
            transportInfo: Map<*, *>,
            providerId: String
        ): Boolean {
            // The preferences are opened in private mode, so only this app's own stored values are
            // read.
            val transport = context.getSharedPreferences(
                "whiteboard.push.transport.v1",
                android.content.Context.MODE_PRIVATE
            )
            // A missing "provider" entry reads as "jpush", so a caller passing "jpush" matches
            // even before any provider is stored. A missing "owner" reads as null, which equals a
            // missing "ownerId" entry in the map.
            return transport.getBoolean("accepted", false) &&
                    transport.getBoolean("enabled", false) &&
                    transport.getString("provider", "jpush") == providerId &&
                    transportInfo["ownerId"] == transport.getString("owner", null)
        }

        @JvmStatic
        fun checkPermissionOp(context: Context, permission: String): Int {
            val pid = android.os.Process.myPid()
            val appUid = android.os.Process.myUid()
            val appPackageName = context.packageName

            // The runtime permission is checked against this process's own pid and uid first; a
            // denial returns -1 before any app op lookup.
            if (context.checkPermission(permission, pid, appUid) == PackageManager.PERMISSION_DENIED) {
                return -1
            }

            // permissionToOp gives null for permissions with no app op, and those count as granted
            // once the runtime check above has passed.
            val op = AppOpsManager.permissionToOp(permission) ?: return 0
            // When the context has no package name, the first package registered for the uid is
            // used; a missing or empty package list returns -1.
            val opPackageName = appPackageName ?: context.packageManager.getPackagesForUid(appUid)?.let {
                if (it.isNotEmpty()) it[0] else null
            } ?: return -1

            val myUid = android.os.Process.myUid()
            val myPackageName = context.packageName
            // If the current uid or package differs from the values captured above, the op is
            // noted as a proxy op for opPackageName. Otherwise, on Q and later, the op is checked
            // without noting. Before Q, the proxy note path is used as well.
            val checkResult = if (myUid != appUid || myPackageName != opPackageName) {
                @Suppress("DEPRECATION")
                context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, opPackageName)
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                // Outside a binder transaction, Binder.getCallingUid returns this process's own
                // uid.
                val callingUid = Binder.getCallingUid()
                val opMode = appOpsManager?.checkOpNoThrow(op, callingUid, opPackageName)
                    ?: AppOpsManager.MODE_IGNORED
                // On Q and later the op must be allowed for the calling uid and then for the app
                // uid under context.opPackageName; the first mode that is not allowed is returned
                // unchanged.
                if (opMode == AppOpsManager.MODE_ALLOWED) {
                    val opPackage = context.opPackageName
                    appOpsManager?.checkOpNoThrow(op, appUid, opPackage) ?: AppOpsManager.MODE_IGNORED
                } else {
                    opMode
                }
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, opPackageName)
            }

            // Every mode other than MODE_ALLOWED maps to -2, including MODE_IGNORED used as the
            // fallback when the AppOpsManager is missing.
            return if (checkResult == AppOpsManager.MODE_ALLOWED) 0 else -2
        }

        @JvmStatic
        fun parseWhiteboardJson(text: String): LinkedHashMap<Any?, Any?>? {
            return try {
                // The size limit is measured in UTF-8 bytes, not chars, so 8192 bytes pass and
                // 8193 fail; for example, 3000 CJK characters take 9000 bytes and are rejected.
                if (text.toByteArray(Charsets.UTF_8).size >= 8193) {
                    return null
                }
                val json = JSONObject(text)
                // "whiteboard" may be a nested object or a string holding JSON. For
                // {"whiteboard":"{\"a\":1}"}, optJSONObject gives null, the string is parsed, and
                // the result holds a -> 1. A missing or empty value returns null.
                val whiteboard = json.optJSONObject("whiteboard") ?: json.optString("whiteboard")
                    .takeIf { it.isNotEmpty() }
                    ?.let { JSONObject(it) }
                    ?: return null
                // A LinkedHashMap keeps the key order that the JSON object's iterator reports.
                val values = LinkedHashMap<Any?, Any?>()
                for (key in whiteboard.keys().asSequence()) {
                    // Values are stored as org.json returns them, nested objects included, and any
                    // conversion is left to JsonMaps.normalize.
                    values[key] = whiteboard.opt(key)
                }
                JsonMaps.normalize(values)
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun deepEquals(a: Any?, b: Any?): Boolean {
            return when {
                // The identity check also returns true when both values are null, so the null
                // branch below only sees the case where exactly one is null.
                a === b -> true
                a == null || b == null -> false
                a is ByteArray && b is ByteArray -> a.contentEquals(b)
                a is IntArray && b is IntArray -> a.contentEquals(b)
                a is LongArray && b is LongArray -> a.contentEquals(b)
                a is DoubleArray && b is DoubleArray ->
                    a.size == b.size && a.indices.all { index ->
                        equalsDouble(a[index], b[index])
                    }
                a is FloatArray && b is FloatArray ->
                    a.size == b.size && a.indices.all { index ->
                        equalsFloat(a[index], b[index])
                    }
                // Recursion lets nested structures compare by content;
                // arrayOf(doubleArrayOf(-0.0)) equals arrayOf(doubleArrayOf(0.0)).
                a is Array<*> && b is Array<*> ->
                    a.size == b.size && a.indices.all { index ->
                        deepEquals(a[index], b[index])
                    }
                // List equality depends on order, so [1, 2] and [2, 1] are unequal; the size check
                // comes first because zip would stop at the shorter list.
                a is List<*> && b is List<*> ->
                    a.size == b.size && a.zip(b).all { (left, right) ->
                        deepEquals(left, right)
                    }
                // Each left entry scans all right entries, so comparing two maps of n entries
                // costs up to n squared key comparisons.
                a is Map<*, *> && b is Map<*, *> ->
                    a.size == b.size && a.entries.all { leftEntry ->
                        // The value is compared with the first entry whose key matches.
                        val rightEntry = b.entries.firstOrNull { deepEquals(leftEntry.key, it.key) }
                        rightEntry != null && deepEquals(leftEntry.value, rightEntry.value)
                    }
                // Boxed Double and Float values use the same zero and NaN rules as the primitive
                // arrays above, so values stored in lists and maps compare the same way.
                a is Double && b is Double -> equalsDouble(a, b)
                a is Float && b is Float -> equalsFloat(a, b)
                else -> a == b
            }
        }

        @JvmStatic
        fun deepHashCode(value: Any?): Int {
            val hashCode = when (value) {
                null -> return 0
                is ByteArray -> value.contentHashCode()
                is IntArray -> value.contentHashCode()
                is LongArray -> value.contentHashCode()
                is DoubleArray -> value.fold(1) { acc, element ->
                    val normalized = if (element == 0.0) 0.0 else element
                    val bits = java.lang.Double.doubleToLongBits(normalized)
                    // Folds the 64 bits into 32 the same way Double.hashCode does before mixing
                    // the result into the running hash.
                    31 * acc + (bits xor (bits ushr 32)).toInt()
                }
                is FloatArray -> value.fold(1) { acc, element ->
                    val normalized = if (element == 0.0f) 0.0f else element
                    31 * acc + java.lang.Float.floatToIntBits(normalized)
                }
                is Array<*> -> value.fold(1) { acc, element -> 31 * acc + deepHashCode(element) }
                is List<*> -> value.fold(1) { acc, element -> 31 * acc + deepHashCode(element) }
                is Map<*, *> -> value.entries.fold(0) { acc, entry ->
                    acc + (31 * deepHashCode(entry.key) xor deepHashCode(entry.value))
                }
                is Double -> {
                    val normalized = if (value == 0.0) 0.0 else value
                    val bits = java.lang.Double.doubleToLongBits(normalized)
                    (bits xor (bits ushr 32)).toInt()
                }
                is Float -> {
                    val normalized = if (value == 0.0f) 0.0f else value
                    java.lang.Float.floatToIntBits(normalized)
                }
                else -> value.hashCode()
            }
            // A null value already returned 0 from inside the when, so only non-null values reach
            // this line.
            return hashCode
        }

        @JvmStatic
        fun equalsDouble(a: Double, b: Double): Boolean {
            val normalizedA = if (a == 0.0) 0.0 else a
            val normalizedB = if (b == 0.0) 0.0 else b
            return normalizedA == normalizedB || (normalizedA.isNaN() && normalizedB.isNaN())
        }

        @JvmStatic
        fun equalsFloat(a: Float, b: Float): Boolean {
            val normalizedA = if (a == 0f) 0f else a
            val normalizedB = if (b == 0f) 0f else b
            return normalizedA == normalizedB || (normalizedA.isNaN() && normalizedB.isNaN())
        }

        @JvmStatic
        fun toBillingResult(result: PlayBillingResult): BillingOutcome {
            val code = when (result.responseCode) {
                -1 -> BillingResponse.SERVICE_DISCONNECTED
                0 -> BillingResponse.OK
                1 -> BillingResponse.USER_CANCELED
                2 -> BillingResponse.SERVICE_UNAVAILABLE
                3 -> BillingResponse.BILLING_UNAVAILABLE
                4 -> BillingResponse.ITEM_UNAVAILABLE
                5 -> BillingResponse.DEVELOPER_ERROR
                7 -> BillingResponse.ITEM_ALREADY_OWNED
                8 -> BillingResponse.ITEM_NOT_OWNED
                12 -> BillingResponse.NETWORK_ERROR
                -2 -> BillingResponse.FEATURE_NOT_SUPPORTED
                else -> BillingResponse.ERROR
            }
            return BillingOutcome(code, result.debugMessage, result.subResponseCode)
        }

        @JvmStatic
        fun toPurchases(purchases: List<PlayPurchase>?): List<PurchaseRecord> {
            @Suppress("NAME_SHADOWING") val purchases = purchases ?: return emptyList()
            return ArrayList<PurchaseRecord>(purchases.size).apply {
                for (purchase in purchases) {
                    val purchaseParams = purchase.parsedJson
                    val obfuscatedAccountId = purchaseParams.optString("obfuscatedAccountId")
                    val obfuscatedProfileId = purchaseParams.optString("obfuscatedProfileId")
                    // The two account id strings and the value 4 are passed to r0_2, whose b and c
                    // fields then fill PurchaseAccountIds.
                    val obfuscatedId: r0_2? =
                        if (obfuscatedAccountId == null && obfuscatedProfileId == null) {
                            null
                        } else {
                            r0_2(
                                obfuscatedAccountId,
                                obfuscatedProfileId,
                                4
                            )
                        }

                    val obfuscatedAccountIdPurchase: PurchaseAccountIds? =
                        obfuscatedId?.let { PurchaseAccountIds(it.b, it.c) }

                    val pendingPurchaseUpdateJson =
                        purchaseParams.optJSONObject("pendingPurchaseUpdate").takeIf { it != null }
                    val pendingPurchaseUpdate: ValueHolder? = pendingPurchaseUpdateJson?.let { ValueHolder(it, 11) }

                    // The pending update becomes a purchase token plus a product id list; the list
                    // stays empty when "productIds" is absent.
                    val pendingPurchaseUpdateData = pendingPurchaseUpdate?.value as JSONObject?
                    val pendingPurchaseUpdateResult = pendingPurchaseUpdateData?.run {
                        PendingPurchaseUpdateInfo(
                            optString("purchaseToken"),
                            ArrayList<String>().apply {
                                if (has("productIds")) {
                                    optJSONArray("productIds")?.run {
                                        for (index in 0 until length()) {
                                            this@apply.add(optString(index))
                                        }
                                    }
                                }
                            }
                        )
                    }


                    add(
                        PurchaseRecord(
                            purchaseParams.optString("orderId")?.takeUnless(String::isEmpty),
                            purchaseParams.optString("packageName"),
                            purchaseParams.optLong("purchaseTime"),
                            purchaseParams.optString(
                                "token",
                                purchaseParams.optString("purchaseToken")
                            ),
                            purchase.signature,
                            ArrayList<String>().apply {
                                if (purchaseParams.has("productIds")) {
                                    purchaseParams.optJSONArray("productIds")?.run {
                                        for (index in 0 until length()) {
                                            this@apply.add(optString(index))
                                        }
                                    }
                                } else if (purchaseParams.has("productId")) {
                                    purchaseParams.optString("productId")?.let(::add)
                                }
                            },
                            purchaseParams.optBoolean("autoRenewing"),
                            purchase.originalJson,
                            purchaseParams.optString("developerPayload"),
                            purchaseParams.optBoolean("acknowledged", true),
                            purchaseParams.optInt("quantity", 1).toLong(),
                            if (purchaseParams.optInt("purchaseState", 1) == 4) PurchaseStatus.PENDING else PurchaseStatus.PURCHASED,
                            obfuscatedAccountIdPurchase,
                            pendingPurchaseUpdateResult,
                        )
                    )
                }
            }
        }

        @JvmStatic
        fun buildActionCodeSettings(settings: ActionCodeSettingsMessage): CodeSettings? {
            val builder = CodeSettingsBuilder()
            builder.url = settings.url
            settings.dynamicLinkDomain?.let { domain ->
                builder.dynamicLinkDomain = domain
            }
            settings.linkDomain?.let { domain ->
                builder.linkDomain = domain
            }
            builder.handleCodeInApp = settings.handleCodeInApp

            val androidSettings = settings.androidPackageName
            if (androidSettings != null) {
                val installIfNotAvailable = settings.androidInstallApp
                val minimumVersion = settings.androidMinimumVersion
                builder.androidPackageName = androidSettings;
                builder.androidInstallApp = installIfNotAvailable;
                builder.androidMinimumVersion = minimumVersion
            }
            val iOSSettings = settings.iosBundleId
            if (iOSSettings != null) {
                builder.iosBundleId = iOSSettings
            }
            // A null URL is logged and gives null rather than a settings object.
            if (builder.url != null) {
                return CodeSettings(builder)
            }
            ErrorLog.argumentError("Cannot build ActionCodeSettings with null URL. Call #setUrl(String) before calling build()");
            return null
        }

        @JvmStatic
        fun credentialFromMap(arguments: Map<String?, Any?>): Credential? {
            if (arguments["token"] != null) {
                // The token must be a Number or the cast throws. toInt turns the Long nativeId
                // from credentialToMap back into the Int hash key; for example, 123L becomes 123.
                val token = (arguments["token"] as Number).toInt()
                // A token with no registered credential throws the invalid credential error
                // instead of returning null.
                return CredentialRegistry.registry[token] as Credential? ?: throw AuthErrorMapper.invalidCredential()
            }
            // A missing signInMethod throws NullPointerException; it is required whenever no token
            // is given.
            val signInMethod = Objects.requireNonNull(arguments["signInMethod"]) as String
            val secret = arguments["secret"] as String?
            val idToken = arguments["idToken"] as String?
            val accessToken = arguments["accessToken"] as String?
            val rawNonce = arguments["rawNonce"] as String?
            return when (signInMethod) {
                "emailLink" -> EmailAuthProvider.getCredentialWithLink(
                    arguments["email"] as String,
                    arguments["emailLink"] as String
                )
                "facebook.com" -> FacebookCredential(
                    accessToken!!
                )
                "github.com" -> GithubCredential(accessToken!!)
                "google.com" -> GoogleCredential(idToken, accessToken)
                "oauth" -> {
                    val providerId = arguments["providerId"] as String
                    // checkNotEmpty throws IllegalArgumentException for an empty provider id, so
                    // an empty id fails before the token check.
                    Preconditions.checkNotEmpty(providerId)
                    Preconditions.checkNotEmpty(providerId, "Must specify a non-empty providerId")
                    // An OAuth credential needs at least one of the two tokens; with neither, the
                    // error is logged and null is returned.
                    if (TextUtils.isEmpty(idToken) && TextUtils.isEmpty(accessToken)) {
                        ErrorLog.argumentError("Must specify an idToken or an accessToken.")
                        return null
                    }
                    GenericOAuthCredential(
                        providerId,
                        idToken,
                        accessToken,
                        null,
                        null,
                        null,
                        rawNonce
                    )
                }
                "password" -> {
                    val email = arguments["email"] as String
                    // The password flow requires a non-null, non-empty secret and a non-empty
                    // email; the Preconditions calls throw otherwise.
                    Objects.requireNonNull(secret)
                    Preconditions.checkNotEmpty(email)
                    Preconditions.checkNotEmpty(secret)
                    EmailPasswordCredential(
                        email,
                        secret,
                        null,
                        null,
                        false
                    )
                }
                "phone" -> PhoneAuthProvider.getCredential(
                    arguments["verificationId"] as String,
                    arguments["smsCode"] as String
                )
                "playgames.google.com" -> PlayGamesCredential(
                    arguments["serverAuthCode"] as String
                )
                "twitter.com" -> TwitterCredential(
                    accessToken!!,
                    secret!!
                )
                else -> null
            }
        }

        @JvmStatic
        fun toUserInfoList(pigeonUserInfo: UserDetailsMessage): ArrayList<Any?> {
            val output = ArrayList<Any?>()

            pigeonUserInfo.userInfo.let { output.add(it.toList()) }
            output.add(pigeonUserInfo.providerData)
            return output
        }

        @JvmStatic
        fun toUserInfoMaps(userInfoList: ArrayList<*>): ArrayList<MultiFactorInfoMessage>? {
            val output = ArrayList<MultiFactorInfoMessage>()
            for (item in userInfoList) {
                val info = item as FactorInfo
                if (info is PhoneFactorInfo) {
                    val phoneNumber = info.phoneNumber
                    val displayName = info.displayName
                    // Enrollment timestamps are converted to Double for the message field.
                    val enrollmentTimestamp = info.enrollmentTimestamp.toDouble()
                    val uid = info.uid
                    val message = MultiFactorInfoMessage()
                    message.displayName = displayName
                    message.enrollmentTimestamp = enrollmentTimestamp
                    message.factorId = "phone"
                    if (uid == null) {
                        ErrorLog.stateError("Nonnull field \"uid\" is null.")
                        return null
                    }
                    message.uid = uid
                    message.phoneNumber = phoneNumber
                    output.add(message)
                } else {
                    val displayName = info.displayName()
                    val enrollmentTimestamp = info.enrollmentTimestamp().toDouble()
                    val uid = info.uid()
                    val factorId = info.factorId()
                    val message = MultiFactorInfoMessage()
                    message.displayName = displayName
                    message.enrollmentTimestamp = enrollmentTimestamp
                    message.factorId = factorId
                    if (uid == null) {
                        ErrorLog.stateError("Nonnull field \"uid\" is null.")
                        return null
                    }
                    message.uid = uid
                    // Non-phone factors keep their own factor id and always get a null phone
                    // number.
                    message.phoneNumber = null
                    output.add(message)
                }
            }
            return output
        }

        @JvmStatic
        fun toDouble(number: Any?): Double? {
            val v = (number as? Number)?.toDouble() ?: return null
            return if (kotlin.math.abs(v) <= Double.MAX_VALUE) v else null
        }

        @JvmStatic
        fun validateMapOptions(rawOptions: LinkedHashMap<String, Any?>): LinkedHashMap<String, Any?>? {
            // A valid center coordinate is required and is always the first key in the output.
            val center = toCoordinate(rawOptions["center"]) ?: return null
            val options = linkedMapOf<String, Any?>("center" to center)
            val provider = rawOptions["provider"]
            // The provider may be absent, "amap" or "apple"; any other value is rejected.
            if (!setOf("amap", "apple").contains(provider) && provider != null) return null
            if (provider != null) {
                options["provider"] = provider
            }
            val coordinateSystem = rawOptions["coordinateSystem"]
            // With "apple", coordinateSystem must be exactly "WGS84" and no route may be given.
            // Any other provider, or none, accepts an absent value or "GCJ-02". For example,
            // "apple" without a coordinate system is rejected.
            val coordinateSystemValid = if (provider == "apple") {
                coordinateSystem == "WGS84" && rawOptions["route"] == null
            } else {
                coordinateSystem == null || coordinateSystem == "GCJ-02"
            }
            if (!coordinateSystemValid) {
                return null
            }
            if (coordinateSystem != null) {
                options["coordinateSystem"] = coordinateSystem
            }
            // Zoom must be a finite number from 2 to 20 inclusive and is stored as a Double; 21 is
            // rejected, and 5 is stored as 5.0.
            rawOptions["zoom"]?.let {
                val number = toDouble(it) ?: return null
                if (number !in 2.0..20.0) return null
                options["zoom"] = number
            }
            rawOptions["language"]?.let {
                when (it) {
                    "zh", "en" -> options["language"] = it
                    else -> return null
                }
            }
            // Collects the marker ids accepted so far so that duplicates are rejected and
            // selectedMarker can be checked later.
            val markerIds = mutableSetOf<String>()
            rawOptions["markers"]?.let {
                // At most 50 markers are allowed, and a non-list value is rejected.
                val rawMarkers = it.let { it as? List<*> }
                    ?.takeIf { it.size <= 50 }
                    ?: return null
                val markers = rawMarkers.map { marker ->
                    val markerMap = marker.let { it as? Map<String, Any?> } ?: return null
                    val markerCenter = toCoordinate(markerMap["point"]) ?: return null
                    // The title is required and may be at most 120 code points.
                    val title = markerMap["title"] as? String ?: return null
                    if (title.codePointCount(0, title.length) > 120) {
                        return null
                    }
                    val output = linkedMapOf<String, Any?>(
                        "point" to markerCenter,
                        "title" to title
                    )

                    markerMap["id"]?.let {
                        // The id must be non-empty, free of control characters, and within both 80
                        // code points and 80 UTF-8 bytes. For example, 30 CJK characters are 30
                        // code points but 90 bytes, so they are rejected.
                        val id = sanitizeString(it, 80, true)
                            ?.takeIf { idValue ->
                                idValue.toByteArray(Charsets.UTF_8).size <= 80
                            } ?: return null
                        // Set.add returns false for an id already seen, so two markers with the
                        // same id invalidate all options.
                        if (!markerIds.add(id)) {
                            return null
                        }
                        output["id"] = id
                    }

                    markerMap["number"]?.let {
                        val value = toDouble(it) ?: return null
                        // The number must be an integer from 1 to 999. 2.5 fails the remainder
                        // test, and 3.0 is stored as the Int 3.
                        if (value % 1.0 != 0.0 ||
                            value !in 1.0..999.0
                        ) {
                            return null
                        }
                        output["number"] = value.toInt()
                    }

                    // Each of these text fields is optional, may be empty, and allows up to 240
                    // code points; absent or null entries are skipped.
                    arrayOf("address", "openingHours", "phone", "averageCost", "category").forEach {
                        val rawValue = markerMap[it] ?: return@forEach
                        val value = sanitizeString(rawValue, 240, false) ?: return null
                        output[it] = value
                    }
                    output
                }
                options["markers"] = markers
            }

            // Counts points across all lines and areas, since their combined total is capped at
            // 4000 below.
            var lineAndAreaPointCount = 0
            arrayOf("lines", "areas").forEach {
                val shapeName = it
                val rawShapes = rawOptions[it] ?: return@forEach
                val shapes = rawShapes.let { it as? List<*> }
                    ?.takeIf { it.size <= (if (shapeName == "lines") 64 else 10) }
                    ?: return null
                val shapeValues = shapes.map { shape ->
                    val shapeMap = shape.let { it as? Map<String, Any?> }
                        ?: return null
                    val points = shapeMap["points"]
                        .let { it as? List<*> }
                        ?: return null
                    if (points.size !in (if (shapeName == "lines") 2..200 else 3..200)) {
                        return null
                    }
                    lineAndAreaPointCount += points.size
                    val color = shapeMap["color"]
                        .let { it as? String }
                        ?.takeIf {
                            // matches() requires the whole string to fit, so only # followed by
                            // exactly six hex digits passes; "#FFF" and "#ff000080" are rejected.
                            Pattern.compile("#[a-fA-F0-9]{6}").matcher(
                                it
                            ).matches()
                        }
                        ?: return null
                    val pointList = ArrayList<Any?>(points.size)
                    points.forEach {
                        // Every point must be a valid coordinate; the first bad point makes the
                        // whole options map null.
                        pointList.add(toCoordinate(it) ?: return null)
                    }
                    mapOf("points" to pointList, "color" to color)
                }
                options[shapeName] = shapeValues
            }
            // For example, 20 lines of 200 points make 4000 and pass, but one more point anywhere
            // fails.
            if (lineAndAreaPointCount > 4000) {
                return null
            }

            rawOptions["selectedMarker"]?.let {
                // The selected marker must be a string equal to an id accepted above, so a marker
                // without an id can never be selected.
                val selectedMarkerId = it.let { it as? String }?.takeIf { id ->
                    id in markerIds
                }
                options["selectedMarker"] = selectedMarkerId ?: return null
            }

            // A route cannot be combined with a non-empty list of lines, but an empty lines list
            // is allowed. The route itself is checked by validateRoute.
            if (rawOptions["route"] != null) {
                val lines = options["lines"]
                    .let { it as? List<*> }
                    ?.isNotEmpty()
                if (lines == true) {
                    return null
                }
                options["route"] = validateRoute(rawOptions["route"]) ?: return null
            }
            return options
        }

        @JvmStatic
        fun toUserInfo(pigeonUserInfo: AuthResultResponse): UserCredentialMessage {
            var additionalInfo: AdditionalUserInfoMessage? = null
            pigeonUserInfo.additionalUserInfo?.let {
                val isNewUser = it.isNewUser
                val profile = it.profile
                val providerId = it.providerId
                val screenName = when (providerId) {
                    "github.com" -> profile["login"] as String?
                    "twitter.com" -> profile["screen_name"] as String?
                    else -> null
                }
                val info = AdditionalUserInfoMessage()
                info.isNewUser = isNewUser
                info.providerId = providerId
                info.username = screenName
                info.authorizationCode = null
                info.profile = profile
                additionalInfo = info
            }
            val pigeonCredential = credentialToMap(pigeonUserInfo.credential)
            // toUserMap can return null, in which case the message's user is left null.
            val pigeonUser = toUserMap(pigeonUserInfo.user)
            val userInfo = UserCredentialMessage()
            userInfo.user = pigeonUser
            userInfo.additionalUserInfo = additionalInfo
            userInfo.credential = pigeonCredential
            return userInfo
        }

        @JvmStatic
        fun toUserMap(pigeonUserInfo: AuthUserRecord?): UserDetailsMessage? {
            pigeonUserInfo ?: return null
            val displayName = pigeonUserInfo.profile.displayName
            val email = pigeonUserInfo.profile.email
            val isEmailVerified = pigeonUserInfo.profile.emailVerified
            val isAnonymous = pigeonUserInfo.isAnonymous()
            val metadata = pigeonUserInfo.metadata

            // Without metadata both timestamps are null.
            val creationTimestamp = metadata?.creationTimestamp
            val lastSignInTimestamp = metadata?.lastSignInTimestamp
            val phoneNumber = pigeonUserInfo.profile.phoneNumber
            // An empty photo URL string is stored as null.
            val photoUrl = pigeonUserInfo.profile.photoUri()?.toString()?.takeIf { it.isNotEmpty() }
            val uid = pigeonUserInfo.profile.uid
            val tenantId = pigeonUserInfo.tenantId()

            val nativePigeonUserInfo = UserInfoMessage()
            nativePigeonUserInfo.uid = uid ?: return null.also {
                ErrorLog.stateError("Nonnull field \"uid\" is null.")
            }
            nativePigeonUserInfo.email = email
            nativePigeonUserInfo.displayName = displayName
            nativePigeonUserInfo.photoUrl = photoUrl
            nativePigeonUserInfo.phoneNumber = phoneNumber
            nativePigeonUserInfo.isAnonymous = isAnonymous
            nativePigeonUserInfo.isEmailVerified = isEmailVerified
            nativePigeonUserInfo.providerId = null
            nativePigeonUserInfo.tenantId = tenantId
            nativePigeonUserInfo.refreshToken = null
            nativePigeonUserInfo.creationTimestamp = creationTimestamp
            nativePigeonUserInfo.lastSignInTimestamp = lastSignInTimestamp

            // Provider entries are copied into maps, skipping null entries and the "firebase"
            // provider.
            val providerData = pigeonUserInfo.providerData?.let { ArrayList(it) }?.mapNotNull {
                val userInfo = it as ProviderUserInfo?
                if (userInfo == null || userInfo.providerId() == "firebase") {
                    return@mapNotNull null
                }
                val providerMap = HashMap<String, Any?>()
                providerMap["displayName"] = userInfo.displayName()
                providerMap["email"] = userInfo.email()
                providerMap["isEmailVerified"] = userInfo.isEmailVerified()
                providerMap["phoneNumber"] = userInfo.phoneNumber()
                providerMap["photoUrl"] = userInfo.photoUrl()?.toString()?.takeIf { it.isNotEmpty() }
                // A missing provider uid is stored as an empty string rather than null.
                providerMap["uid"] = userInfo.uid().orEmpty()
                providerMap["providerId"] = userInfo.providerId()
                providerMap["isAnonymous"] = false
                providerMap
            }
            val pigeonUserMap = UserDetailsMessage()
            pigeonUserMap.userInfo = nativePigeonUserInfo
            pigeonUserMap.providerData = providerData ?: return null.also {
                ErrorLog.stateError("Nonnull field \"providerData\" is null.")
            }
            return pigeonUserMap
        }

        @JvmStatic
        fun toIdTokenResult(tokenResult: TokenResult): IdTokenResultMessage {
            val token = tokenResult.token
            val claims = tokenResult.claims
            // The sign-in provider and second factor come from the nested "firebase" claim map and
            // are null when that map is absent.
            val signInProvider = (claims["firebase"] as Map<String, Any>?)
                ?.let { it["sign_in_provider"] as String? }
            val authTimestamp = ((claims["auth_time"] as Int?)?.toLong() ?: 0L) * 1000L
            val expirationTimestamp = ((claims["exp"] as Int?)?.toLong() ?: 0L) * 1000L
            val issuedAtTimestamp = ((claims["iat"] as Int?)?.toLong() ?: 0L) * 1000L
            val signInSecondFactor = (claims["firebase"] as Map<String, Any>?)
                ?.let { it["sign_in_second_factor"] as String? }

            val idTokenResult = IdTokenResultMessage()
            idTokenResult.token = token
            idTokenResult.expirationTimestamp = expirationTimestamp
            idTokenResult.authTimestamp = authTimestamp
            idTokenResult.issuedAtTimestamp = issuedAtTimestamp
            idTokenResult.signInProvider = signInProvider
            idTokenResult.claims = claims
            idTokenResult.signInSecondFactor = signInSecondFactor

            return idTokenResult
        }

        @JvmStatic
        fun toCoordinate(value: Any?): List<Double>? {
            val coordinate = (value as? List<*>)?.takeIf { it.size == 2 } ?: return null
            val longitude = toDouble(coordinate[0]) ?: return null
            val latitude = toDouble(coordinate[1]) ?: return null
            val coordinateValue = listOf(longitude, latitude)
            return if (
                longitude in
                -180.0..180.0 && latitude in -90.0..90.0
            ) {
                coordinateValue
            } else {
                null
            }
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun toImageData(value: Any?): ImageFile? {
            val input = (value as? Map<String, Any?>) ?: return null
            // The payload must hold 1 to 52428800 bytes; an empty array is rejected.
            val bytes = (input["bytes"] as? ByteArray)?.takeIf {
                it.size in 1..52428800
            } ?: return null
            // The file name must be non-empty, at most 512 chars, and contain no NUL character.
            val fileName = (input["fileName"] as? String)?.takeIf {
                it.isNotEmpty() &&
                        it.length <= 512 &&
                        it.indexOf('\u0000') < 0
            } ?: return null
            val sha256 = (input["sha256"] as? String)?.takeIf {
                // Only lowercase hex passes, matching the lowercase "%02x" digest format below.
                Pattern.compile("^[0-9a-f]{64}$").matcher(it).matches()
            } ?: return null

            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte is formatted as two lowercase hex digits, so the result is 64 chars long
            // and can be compared directly with the given hash.
            val actualSha256 = digest.digest(bytes).joinToString("") {
                "%02x".format(it)
            }
            if (actualSha256 != sha256) {
                return null
            }

            // Both slash kinds count as path separators and only the last segment is kept; for
            // example, "C:\\pics\\Cat.JPG" becomes "Cat.JPG" with extension "jpg". A name ending
            // in a slash reduces to "", which has no extension and is rejected.
            val normalizedFileName = fileName.replace('\\', '/').substringAfterLast('/')
            val extension = normalizedFileName.substringAfterLast('.', "").lowercase()
            // The first eight bytes must equal the fixed byte list for the content to count as
            // PNG.
            val isPng = bytes.size >= 8 &&
                    bytes.take(8) ==
                    listOf(
                        0x89,
                        0x50,
                        0x4E,
                        0x47, 0x0D, 0x0A, 0x1A, 0x0A
                    ).map { it.toByte() }
            val isJpeg = bytes.size >= 3 &&
                    bytes[0] == 0xFF.toByte() &&
                    bytes[1] == 0xD8.toByte() &&
                    bytes[2] == 0xFF.toByte()
            // The extension must agree with the detected content; a JPEG named "x.png" is
            // rejected, as is any other extension.
            val mimeType = when {
                isPng && extension == "png" -> "image/png"
                isJpeg && extension in setOf("jpg", "jpeg") -> "image/jpeg"
                else -> return null
            }
            return ImageFile(
                bytes,
                normalizedFileName,
                mimeType
            )
        }

        @JvmStatic
        fun validateRoute(value: Any?): LinkedHashMap<String, Any?>? {
            val input = (value as? Map<String, Any?>) ?: return null
            val origin = toCoordinate(input["origin"]) ?: return null
            val destination = toCoordinate(input["destination"]) ?: return null
            val mode = input["mode"].let { it as? String }?.takeIf {
                it in setOf("driving", "walking", "bicycling", "transit")
            } ?: return null
            val output = linkedMapOf<String, Any?>(
                "origin" to origin,
                "destination" to destination,
                "mode" to mode
            )
            arrayOf("city", "destinationCity").forEach {
                val rawValue = input[it] ?: return@forEach
                val cityValue = sanitizeString(rawValue, 80, true) ?: return null
                output[it] = cityValue
            }
            // For example, mode "transit" with only "destinationCity" gives null.
            return if (mode != "transit" || output["city"] != null) output else null
        }

        @JvmStatic
        fun credentialToMap(credential: Credential?): AuthCredentialMessage? {
            if (credential == null) return null
            val token = credential.hashCode()
            // The registry is keyed by hash code, so a later credential with the same hash
            // replaces the earlier entry.
            CredentialRegistry.registry[token] = credential
            return AuthCredentialMessage().apply {
                providerId = credential.providerId() ?: return null.also {
                    ErrorLog.stateError("Nonnull field \"providerId\" is null.")
                }
                signInMethod = credential.signInMethod() ?: return null.also {
                    ErrorLog.stateError("Nonnull field \"signInMethod\" is null.")
                }
                nativeId = token.toLong()
                // Only OAuth credentials contribute an access token; for all others it stays null.
                accessToken = (credential as? GenericOAuthCredential)?.accessToken
            }
        }
    }
}
