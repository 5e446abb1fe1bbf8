-- The project's own Prosody (Debian's prosody package): the XMPP server the app and its tests
-- talk to on 127.0.0.1:5222, domain "localhost". Data, pid file and log go under target/prosody.
-- Start from the project root on an empty data folder, as scripts/with-servers does: rm -rf target/prosody && mkdir -p target/prosody && prosody -F --config "$PWD/prosody/prosody.cfg.lua"
-- Stop: kill "$(cat target/prosody/prosody.pid)"

local dir = CFG_CONFIGDIR .. "/../target/prosody"

run_as_root = true
data_path = dir
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "lastactivity", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs", "tls" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
storage = "internal"

VirtualHost "localhost"
