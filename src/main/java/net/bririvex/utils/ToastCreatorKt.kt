package net.bririvex.utils
