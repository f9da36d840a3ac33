// Stand-in for the host server's DAO errors.
package jetbrains.jetpass.dao.api

open class DataAccessException(val code: String, message: String) : RuntimeException(message) {
    var parameters: Map<String, String>? = null
}

class EmptyFieldException(entityName: String?, fieldName: String)
    : DataAccessException("empty-field", "The $fieldName field of $entityName cannot be empty")

class ItemNotFoundException(message: String) : DataAccessException("item-not-found", message) {
    constructor(type: String?, id: String) : this("$type $id is not found")
}
