/*
 * Hands a folder to the app library's addRoot and returns the Long it yields.
 */
package galvinix.desktop.web

import galvinix.desktop.DesktopApp

import java.nio.file.Path

private suspend fun addRootFolder(app: DesktopApp, folder: Path): Long =
    app.library.addRoot(folder)
