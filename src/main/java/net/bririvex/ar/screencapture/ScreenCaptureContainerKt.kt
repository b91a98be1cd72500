package net.bririvex.ar.screencapture
