package net.bririvex.nomad.sharedwithme.data.source

// Asset type value that marks a file in server responses
internal const val FILE = "file"
