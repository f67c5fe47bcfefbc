package co.valmera.app.data.model.base

/** A batch a notice is sent to. */
class BatchBaseModel(val batchId: String)
