package app.storage.file

/**
 * Reads fields that the platform keeps private.
 */
object ReflectionUtils {

    /**
     * Returns the value of the field [name] of [target], looked up in the target's class and then
     * in each superclass. Throws NoSuchFieldException when no class in the hierarchy declares it.
     */
    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    fun getField(name: String, target: Any): Any? {
        var clazz: Class<*>? = target.javaClass
        while (clazz != null) {
            try {
                val field = clazz.getDeclaredField(name)
                field.isAccessible = true
                return field.get(target)
            } catch (e: NoSuchFieldException) {
                clazz = clazz.superclass
            }
        }
        throw NoSuchFieldException("${target.javaClass.name}.$name")
    }
}
