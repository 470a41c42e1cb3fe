package galvinix.desktop

/** Brief failure reason: exception class name plus the shortened message with URLs elided. */
fun failureReason(e: Throwable): String {
  // Scheme-prefixed URLs become "…"; a null message yields just the class name.
  val base = (e.message ?: "").replace(Regex("(?i)\\b[a-z][a-z0-9+.-]*://\\S+"), "…")
  // Whitespace is collapsed and the message is capped at 80 characters.
  val msg = base.replace(Regex("\\s+"), " ").trim().take(80)
  return (e.javaClass.simpleName +
    if (msg.isEmpty()) "" else ": $msg").trim()
}
