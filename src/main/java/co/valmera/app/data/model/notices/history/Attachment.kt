package co.valmera.app.data.model.notices.history

/** A file a notice is sent with, as the backend stored it. */
class Attachment(val name: String, val url: String)
