-- XMPP server for the app (Debian prosody 0.12), started by stubs/run-servers with WE_DATA = its data folder
data_path = ENV_WE_DATA
pidfile = ENV_WE_DATA .. "/prosody.pid"
log = { info = ENV_WE_DATA .. "/prosody.log" }
run_as_root = true
authentication = "internal_plain"
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
plugin_paths = { ENV_PWD .. "/stubs/prosody" }
modules_enabled = { "roster", "saslauth", "register", "vcard", "presence", "message", "iq", "offline", "disco", "ping", "bare_stream_error" }
modules_disabled = { "tls", "s2s" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
-- Each write goes out at once: a stream error (conflict) is not lost when a read comes in as the stream closes
network_settings = { opportunistic_writes = true }

-- XmppTool.DOMAIN
VirtualHost "messenger.example"
