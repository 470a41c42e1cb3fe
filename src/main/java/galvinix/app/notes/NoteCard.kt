package galvinix.app.notes

/** A note as a list shows it: its title (a placeholder when [untitled]), date and the start of its text. */
data class NoteCard(val uid: String, val title: String, val untitled: Boolean, val date: String, val preview: String)
