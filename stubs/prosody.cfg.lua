-- Settings of prosody, the XMPP server that the tests and the example use; stubs/start runs it.
run_as_root = true
pidfile = "prosody.pid" -- in data_path
certificates = "run"
data_path = "run/data"
log = { info = "run/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix"; "groups" }
authentication = "internal_plain"
c2s_require_encryption = true
groups_file = "groups.txt"
ssl = { certificate = "run/localhost-chain.crt"; key = "run/localhost.key" }

VirtualHost "localhost"
