// Stand-in for the host's entity store (com.jetbrains.rhizomedb.impl): the package plug-ins import
// the provider of their entity types from.
package com.jetbrains.rhizomedb.impl

typealias EntityTypeProvider = com.jetbrains.rhizomedb.EntityTypeProvider
