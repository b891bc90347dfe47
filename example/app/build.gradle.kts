val versionMajor = 1
val versionMinor = 4
val versionPatch = 2
val versionBuild = 7
