package net.bririvex.measuring
