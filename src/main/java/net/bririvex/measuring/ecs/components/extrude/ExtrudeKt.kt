package net.bririvex.measuring.ecs.components.extrude
