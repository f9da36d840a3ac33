// Stand-in for the host server's REST error body.
package jetbrains.jetpass.rest.dto

class ErrorJSON(val code: String, val message: String?)
