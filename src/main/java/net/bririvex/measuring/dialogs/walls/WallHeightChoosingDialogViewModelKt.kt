package net.bririvex.measuring.dialogs.walls
