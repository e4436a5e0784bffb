package app.selects

/**
 * A select clause that takes a parameter of type P and selects a value of type Q.
 */
interface SelectClause2<in P, out Q>
