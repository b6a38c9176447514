/*
 * Reads a whole file into memory as one byte array.
 */
package com.tormenix.iera

suspend fun readRecordBytes(f: java.io.File): ByteArray = f.readBytes()
