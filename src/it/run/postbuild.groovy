def log = new File(basedir, 'build.log').text
assert log.contains('probe a saw it.properties')
assert log.contains('probe b saw it.properties')
assert log.count('context started') == 2
