package resource

enum class Status { SUCCESS, ERROR, LOADING }

class Resource<T>(val status: Status, val data: T?)
