package net.bririvex.nomad.filelist
