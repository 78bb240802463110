def stale = new File(basedir, 'target/pack/stale.jar')
stale.parentFile.mkdirs()
stale.write('left from before')
