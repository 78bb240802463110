def packed = new File(basedir, 'target/pack').list() as Set
assert packed == ['commons-io-2.11.0.jar', 'slf4j-simple-1.7.36.jar', 'slf4j-api-1.7.36.jar', 'pack-1.0.jar'] as Set
assert new File(basedir, 'build.log').text.contains('Fail to pack dubbom.')
