package com.gardatix.codes

/** The kind of code that opened an admin session. */
enum class CodeKind { ONE_TIME, MASTER }
