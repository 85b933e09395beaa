// Stand-in for TokenResponse of the maker's sign-in service.
package io.telvatec.auth.model

class TokenResponse(val token: String)
