package net.bririvex.nomad.jobs
