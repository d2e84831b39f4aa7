package com.calrelix.reader.speech

/** A voice of the device's TTS engine; [id] is the engine's voice name. */
data class SpeechVoice(val id: String)
