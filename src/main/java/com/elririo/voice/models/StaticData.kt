/*
 * Groups the lookup lists for profile types, transport modes and profile levels.
 */
package com.elririo.voice.models

class StaticData {
    /**
     * Each list starts empty, so callers can iterate before any data arrives.
     */
    var profileType : List<ProfileType> = emptyList()
    var transportMode : List<UserTransportMode> = emptyList()
    var profileLevel : List<ProfileLevel> = emptyList()

}
