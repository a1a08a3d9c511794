<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Pets</title></head>
<body>
<ul>
<#list pets as pet>
<li>${pet.name} (${pet.kind!})</li>
</#list>
</ul>
</body>
</html>
