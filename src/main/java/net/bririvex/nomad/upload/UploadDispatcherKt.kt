package net.bririvex.nomad.upload
