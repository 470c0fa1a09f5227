package com.google.common.util.concurrent

/** A sequenced task's run state. */
enum class RunningState { NOT_RUN, CANCELLED }
