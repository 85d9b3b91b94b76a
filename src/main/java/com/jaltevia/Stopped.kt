package com.jaltevia

import java.io.IOException

/** IOException signalling that an operation was stopped. */
class Stopped : IOException("stopped")
