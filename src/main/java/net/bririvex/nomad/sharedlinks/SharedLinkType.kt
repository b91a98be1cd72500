/*
 * Kinds of target a shared link can have, including an UNKNOWN kind.
 */
package net.bririvex.nomad.sharedlinks

enum class SharedLinkType {
  FILE,
  FOLDER,
  PRESENTATION,
  UNKNOWN

}
