/*
 * Immutable value holding one call's category, subtype, label, context and audio path string.
 */
package com.dalvatro.pondwave.model

data class SpeciesVocalization(val id:String,val callCategory:String,val subtype:String,val label:String,val context:String,val audioPath:String)
