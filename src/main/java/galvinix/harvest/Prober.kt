package galvinix.harvest

import galvinix.core.model.Snapshot
import java.nio.file.Path

/** Reads duration, tags, chapters and codec from an audio file. */
interface Prober {
    /** Never throws for a bad or unknown file: it answers with [Snapshot.AudioInfo.probeError]. */
    fun probe(file: Path): Snapshot.AudioInfo
}
