package app.bill

/** A request the server refused (a non-2xx status, with its reason) or one made on a closed loader. */
class RequestException(message: String) : Exception(message)
