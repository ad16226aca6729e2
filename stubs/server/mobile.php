<!-- Sustituto del servidor de casa (que aquí no se puede tener): una página fija
     que sirve un servidor estático en loopback, p. ej.
     python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/server -->
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Casa</title></head>
<body><h1>Servidor de casa</h1><p>Sitio móvil de prueba.</p></body></html>
