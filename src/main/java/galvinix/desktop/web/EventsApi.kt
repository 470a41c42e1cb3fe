package galvinix.desktop.web

/** Serves the event stream at /api/events, see [Events]. */
fun WebServer.eventsApi(events: Events) {
    // The request argument is ignored; each connection gets its own events.handle call.
    stream("/api/events") { _, sink -> events.handle(sink) }
}
