package de.telneria.android.st2u

/** What the exchange knows so far. pRand, readerId and sessionKey are filled in as it goes on. */
data class ScramState(
    val deviceInfoManager: DeviceInfoManager,
    val notificationsManager: NotificationsManager,
    val resourceProvider: ResourceProvider,
    val login: Login?,
    val onUnlockComplete: (UnlockError) -> Unit,
    val ivGenerator: (Int) -> ByteArray = ::randomBytes,
    val pRand: ByteArray? = null,
    val readerId: Int? = null,
    val sessionKey: ByteArray? = null
)

/** Both hex strings: the key shared with the reader, and the user's certificate. */
data class Login(val phoneKey: String, val certificate: String)

enum class UnlockError {
    UNEXPECTED_COMMAND,
    READER_PROOF_VALIDATION,
    PHONE_LOCK_MISSING
}

data class Notification(val title: String, val description: String, val id: Int)
