package galvinix.desktop

import java.nio.file.Path

/** Holds a list of folders. */
class Network(val folders: List<Path>)
