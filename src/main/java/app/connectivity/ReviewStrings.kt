package app.connectivity

/** Labels of the review dialog's argument keys: the Chinese text first, the English second. */
object ReviewStrings {
    @JvmField
    val labels: Map<String, Pair<String, String>> = linkedMapOf(
        "recipient_email" to ("收件人" to "To"),
        "to" to ("收件人" to "To"),
        "cc" to ("抄送" to "Cc"),
        "bcc" to ("密送" to "Bcc"),
        "subject" to ("主题" to "Subject"),
        "body" to ("正文" to "Message"),
        "attachment" to ("附件" to "Attachment"),
    )
}
