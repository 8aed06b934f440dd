/*
 * Immutable squad snapshot: nullable name and invite code, member strings and remote sightings.
 */
package com.dalvatro.pondwave.model

data class SquadFeed(val squadName:String?,val inviteCode:String?,val members:List<String>,val sightings:List<RemoteSighting>)
