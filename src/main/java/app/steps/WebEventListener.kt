package app.steps

interface WebEventListener {
    /**
     * The web app's version changed from o to n since it was last seen.
     */
    fun onNewWebVersion(o: String, n: String)
}
