/**
 * Declares no constants and no methods, so it adds nothing to any type that implements it.
 */
interface ConstantsBase {
}
