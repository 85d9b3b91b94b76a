package com.jaltevia

/** A saved file's URI and its size in bytes. */
class Saved(val uri: String, val bytes: Long)
